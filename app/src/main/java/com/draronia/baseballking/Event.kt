/*
 * Simple message types with no field or a single Boolean or String; SendRankingCityChangedEvent is
 * posted on the EventBus by the ranking city adapter.
 */
package com.draronia.baseballking

class Event {
    class GuideDialogDismissedEvent

    class SendSchoolSelectSkipEvent

    data class SendUpdateDialogActionEvent(val isClickedUpdate: Boolean)

    data class SendUpdateUserInfoResultEvent(val isUpdated: Boolean)

    data class SendEnableButton(val enable: Boolean)

    data class SendRankingCityChangedEvent(val selectedCity: String)
}
