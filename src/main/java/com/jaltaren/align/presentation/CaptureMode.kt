package com.jaltaren.align.presentation

/**
 * Which reference a guided capture step is recording.
 */
enum class CaptureMode { THRUST, CASTER, MANUAL }
