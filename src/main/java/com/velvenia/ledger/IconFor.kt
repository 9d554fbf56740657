package com.velvenia.ledger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.ui.graphics.vector.ImageVector

/** 分类与账户用的符号名 → Material 图标；不认识的名字用一个圆点图标。 */
fun iconFor(symbol: String): ImageVector = when (symbol) {
    "fork.knife" -> Icons.Default.Restaurant
    "cup.and.saucer" -> Icons.Default.LocalCafe
    "restaurant" -> Icons.Default.RestaurantMenu
    "bag" -> Icons.Default.ShoppingBag
    "cart" -> Icons.Default.ShoppingCart
    "heart" -> Icons.Default.Favorite
    "gift" -> Icons.Default.CardGiftcard
    "car" -> Icons.Default.DirectionsCar
    "tram" -> Icons.Default.Tram
    "bolt" -> Icons.Default.Bolt
    "tshirt" -> Icons.Default.Checkroom
    "house" -> Icons.Default.Home
    "building.2" -> Icons.Default.Apartment
    "phone" -> Icons.Default.Phone
    "cross.case" -> Icons.Default.MedicalServices
    "book" -> Icons.Default.MenuBook
    "film" -> Icons.Default.Movie
    "gamecontroller" -> Icons.Default.SportsEsports
    "figure.2" -> Icons.Default.People
    "envelope" -> Icons.Default.Mail
    "airplane" -> Icons.Default.Flight
    "pawprint" -> Icons.Default.Pets
    "desktopcomputer" -> Icons.Default.Computer
    "sparkles" -> Icons.Default.AutoAwesome
    "figure.run" -> Icons.Default.DirectionsRun
    "wineglass" -> Icons.Default.WineBar
    "creditcard" -> Icons.Default.CreditCard
    "banknote" -> Icons.Default.Payments
    "star" -> Icons.Default.Star
    "chart.line.uptrend.xyaxis" -> Icons.Default.TrendingUp
    "briefcase" -> Icons.Default.Work
    "doc.text" -> Icons.Default.Description
    "arrow.uturn.backward" -> Icons.Default.Undo
    "plus.circle" -> Icons.Default.AddCircle
    "message" -> Icons.Default.Chat
    "a.circle" -> Icons.Default.AccountBalanceWallet
    "building.columns" -> Icons.Default.AccountBalance
    else -> Icons.Default.MoreHoriz
}
