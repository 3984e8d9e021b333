/*
 * Builds the connection Telecom requests for a call placed by Calls.start. It marks the connection
 * self-managed VoIP, makes it active at once and publishes it to Calls.
 */
package com.soltaren.platform

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** Where Telecom creates the call that [Calls.start] placed. */
class SoltarenConnectionService : ConnectionService() {

  override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection =
    SoltarenConnection().apply {
      connectionProperties = Connection.PROPERTY_SELF_MANAGED
      // Both hold capabilities, so Telecom puts the call on hold (onHold) when another one starts.
      connectionCapabilities = Connection.CAPABILITY_HOLD or Connection.CAPABILITY_SUPPORT_HOLD
      audioModeIsVoip = true
      request?.address?.let { setAddress(it, TelecomManager.PRESENTATION_ALLOWED) }
      // The call is active as soon as it is created; there is no dialing state.
      setActive()
      // Replaces any connection already held. From here, Calls.end, Calls.resume and the tests
      // reach this connection.
      Calls.connection = this
    }
}
