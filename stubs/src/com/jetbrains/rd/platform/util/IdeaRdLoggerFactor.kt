// Stand-in for the host's logger factory of the reactive library.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.util.ILoggerFactory

object IdeaRdLoggerFactor : ILoggerFactory
