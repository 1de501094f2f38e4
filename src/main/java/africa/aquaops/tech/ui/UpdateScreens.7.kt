package africa.aquaops.tech.ui
