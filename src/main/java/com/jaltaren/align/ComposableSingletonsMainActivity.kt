package com.jaltaren.align
