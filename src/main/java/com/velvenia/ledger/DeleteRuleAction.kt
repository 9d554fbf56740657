/*
 * A no-argument callback that deletes the captured rule from the model by id.
 */
package com.velvenia.ledger

internal class DeleteRuleAction(
    private val model: AppModel,
    private val rule: Rule
) : () -> Unit {
    override fun invoke() {
        model.deleteRule(rule.id)
    }
}
