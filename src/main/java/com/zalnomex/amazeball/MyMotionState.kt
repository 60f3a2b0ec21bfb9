/*
 * Bullet motion state that copies the world transform into and out of one Matrix4, which
 * GameObject points at its own transform.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.physics.bullet.linearmath.btMotionState

// define our custom motion state class
class MyMotionState : btMotionState() {
	var transform: Matrix4 = Matrix4()

	override fun getWorldTransform(worldTrans: Matrix4) {
		worldTrans.set(transform)
	}

	override fun setWorldTransform(worldTrans: Matrix4) {
		transform.set(worldTrans)
	}
}
