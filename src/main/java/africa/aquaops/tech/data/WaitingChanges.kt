package africa.aquaops.tech.data

/** Refuses a company switch while changes or points still wait to be sent. */
class WaitingChanges : Exception("Send your waiting changes before switching company.")
