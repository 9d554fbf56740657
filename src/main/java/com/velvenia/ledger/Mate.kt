/*
 * Describes a companion: identity, display fields, voice pitch and rate, and its income and
 * expense line lists.
 */
package com.velvenia.ledger

data class Mate(val id:String,val name:String,val trait:String,val symbol:String,val color:String,val pitch:Float,val rate:Float,val income:List<String>,val incomeSmall:List<String>,val incomeBig:List<String>,val expense:List<String>,val expenseSmall:List<String>,val expenseBig:List<String>)
