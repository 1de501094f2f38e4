package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** Wrapper: { "events": [...] } */
@Serializable
data class EventsBody(val events: List<DeviceEventDto>)
