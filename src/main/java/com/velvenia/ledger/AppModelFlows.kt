/*
 * Private AppModel extensions pipe one book's list from a DAO flow into a caller's FlowCollector.
 * When the id is empty they emit a single empty list and finish. The six helpers differ only in
 * element type and DAO call, so they are meant to run inside a flow builder.
 */
package com.velvenia.ledger

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// 未选账本（id 为空）时发出空列表，否则转发该账本的数据流。
private suspend fun AppModel.emitAccounts(collector: FlowCollector<List<Account>>, id: String) { collector.emitAll(if (id.isEmpty()) flowOf(emptyList<Account>()) else dao.accounts(id)) }

/**
 * emitAll suspends until the chosen flow completes, so any emission after this call waits for the
 * DAO flow to end.
 */
private suspend fun AppModel.emitCategories(collector: FlowCollector<List<Category>>, id: String) { collector.emitAll(if (id.isEmpty()) flowOf(emptyList<Category>()) else dao.categories(id)) }

private suspend fun AppModel.emitEntries(collector: FlowCollector<List<Entry>>, id: String) { collector.emitAll(if (id.isEmpty()) flowOf(emptyList<Entry>()) else dao.entries(id)) }

private suspend fun AppModel.emitBudgets(collector: FlowCollector<List<Budget>>, id: String) { collector.emitAll(if (id.isEmpty()) flowOf(emptyList<Budget>()) else dao.budgets(id)) }

private suspend fun AppModel.emitRules(collector: FlowCollector<List<Rule>>, id: String) { collector.emitAll(if (id.isEmpty()) flowOf(emptyList<Rule>()) else dao.rules(id)) }

/**
 * With id "" the caller receives exactly one emptyList() and then completes, never touching
 * dao.plans.
 */
private suspend fun AppModel.emitPlans(collector: FlowCollector<List<DayPlan>>, id: String) { collector.emitAll(if (id.isEmpty()) flowOf(emptyList<DayPlan>()) else dao.plans(id)) }
