package com.galvono.shotset.ui

// Which page the info panel shows.
enum class InfoPage { Settings, Help, Paywall, Devices }
