package com.privobex.app.utils

// A point on the plane, such as a Web Mercator position with x and y normalized to [0, 1].
data class Point(val x: Double, val y: Double)
