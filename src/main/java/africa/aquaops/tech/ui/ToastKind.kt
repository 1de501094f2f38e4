package africa.aquaops.tech.ui

/** What a toast tells: plain news, a success, a warning or an error. */
enum class ToastKind { INFO, SUCCESS, WARNING, ERROR }
