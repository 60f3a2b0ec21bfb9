/*
 * Pairs a drawable model instance with a Bullet rigid body whose motion state shares the
 * instance's transform matrix, so the physics simulation moves the drawn model directly. The
 * nested Constructor computes inertia and construction info once, then builds objects from a whole
 * model or from one named node. Each object caches its bounding-box center, size and radius. Shape
 * and construction info belong to the Constructor and are shared by every object it builds, while
 * each object disposes only its own body and motion state.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.math.collision.BoundingBox
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody
import com.badlogic.gdx.utils.Disposable

class GameObject : ModelInstance, Disposable {
	var body: btRigidBody
	var motionState: MyMotionState
	var active = true
	var dropDelay = 0f
	var dropDist = 0f
	var dropSpeed = 10f
	var dropStart = false
	var move = false
	var spin = 0f
	var center = Vector3()
	var dimensions = Vector3()
	var radius: Float
	private var bounds = BoundingBox()

	var moveTo = Vector3()

	class Constructor(var model: Model, var node: String, var shape: btCollisionShape, mass: Float) : Disposable {
		private val localInertia = Vector3()
		var constructionInfo: btRigidBody.btRigidBodyConstructionInfo
		
		fun construct() : GameObject {
			// An empty node name selects the whole model instead of a single node.
			if (node.isNotEmpty()) {
				return GameObject(model, node, constructionInfo)
			} else {
				return GameObject(model, constructionInfo)
			}
		}

		override fun dispose() {
			shape.dispose()
			constructionInfo.dispose()
		}

		init {
			// Only positive mass gets computed inertia; zero or less leaves inertia at zero, which
			// Bullet treats as a static body.
			if (mass > 0f) {
				shape.calculateLocalInertia(mass, localInertia)
			} else {
				localInertia.set(0f, 0f, 0f)
			}
			constructionInfo = btRigidBody.btRigidBodyConstructionInfo(mass, null, shape, localInertia);
		}
	}

	constructor(model: Model, constructionInfo: btRigidBody.btRigidBodyConstructionInfo) : super(model) {
		motionState = MyMotionState()
		// Assigns the same matrix reference, so Bullet's setWorldTransform writes straight into
		// the rendered transform.
		motionState.transform = transform
		body = btRigidBody(constructionInfo)
		body.setMotionState(motionState)
		calculateBoundingBox(bounds)
		bounds.getCenter(center)
		bounds.getDimensions(dimensions)
		// Half the box diagonal, e.g. a 2 x 2 x 1 box gives length 3 and radius 1.5.
		radius = dimensions.len() / 2f
	}

	constructor(model: Model, node: String, constructionInfo: btRigidBody.btRigidBodyConstructionInfo) : super(model, node) {
		motionState = MyMotionState()
		motionState.transform = transform
		body = btRigidBody(constructionInfo)
		body.setMotionState(motionState)
		calculateBoundingBox(bounds)
		bounds.getCenter(center)
		bounds.getDimensions(dimensions)
		radius = dimensions.len() / 2f
	}

	override fun dispose() {
		body.dispose()
		motionState.dispose()
	}
}
