package com.zalnomex.amazeball

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector3

// define our raft class
class Raft(obj:GameObject, raftSpeed:Float) {
	var th = 0.01f
	var src = Vector3()
	var tgt = Vector3()
	var dir = 0
	var pos = 0
	var start = 0f
	var end = 0f
	var speed = 2f
	lateinit var go: GameObject
	var pts: MutableList<Vector3> = ArrayList()
	val interpolator: Interpolation = Interpolation.fade
	fun Reset() {
		dir = 0
		pos = 0
	}

	/**
	 * The path ping-pongs; with three points it visits 0,1,2,1,0,1 and so on.
	 */
	fun NextPoint(clock:Float) { // set the next point to move towards
		src = pts[pos] // set the 'current' point we are at
		pos += dir // step in the current direction
		if (0 > pos || pts.size <= pos) { // if we ran past either end of the list
			dir = -dir // start going the other way
			pos += 2 * dir // step back inside the list, to the point before the end
		}
		tgt = pts[pos] // set our next target
		start = clock // begin our movement now
		// Duration is distance times speed, so a larger speed is slower; 4 units at speed 2 takes
		// 8 s.
		end = clock + (src.dst(tgt) * speed) // decide how long to next point
	}

	fun MoveRaft(clock:Float, delta:Float) {
		// With fewer than two points the raft never moves.
		if (2 > pts.size) return // we need to have 2 points minimum
		// Zero direction means not started, the state Reset returns to.
		if (0 == dir) { // we are just starting our movement
			dir = 1 // go 'forward'
			NextPoint(clock) // move to the next point
		}
		val du = (clock - start) / (end - start) // how far towards our target we are (0-1)
		var nTgtPos = Vector3(tgt) // move towards target destination
		// Once du reaches 1 the raft lands exactly on the target and the next leg begins.
		if (1f > du) {
			nTgtPos = Vector3(src).interpolate(tgt, du, interpolator) // nTgtPos is going to be where we need to move towards
		} else { // if we are >= the target location (1), then
			NextPoint(clock) // go to the next point
		}
		go.body.getWorldTransform(go.transform) // get the current transform from the physics body
		// This also zeroes translation, so trn puts the raft exactly at nTgtPos with no rotation.
		go.transform.setFromEulerAngles(0f, 0f, 0f) // clear any rotation
		go.transform.trn(nTgtPos) // move to the new position
		go.body.setWorldTransform(go.transform) // push the transform back to the physics body
	}

	init {
		go = obj
		speed = raftSpeed
	}
}
