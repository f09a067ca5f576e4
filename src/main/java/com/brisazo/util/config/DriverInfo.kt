package com.brisazo.util.config

import com.brisazo.config.Terminal

/** A driver: the terminal whose zone and midnight offset set the driver's day. */
interface DriverInfo : Terminal
