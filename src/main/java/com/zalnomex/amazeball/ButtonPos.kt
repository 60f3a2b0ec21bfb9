/*
 * Mutable holder of four floats, all defaulting to zero, with data-class equality and copy.
 */
package com.zalnomex.amazeball

data class ButtonPos(var x:Float=0F,var y:Float=0F,var w:Float=0F,var h:Float=0F)
