/*
 * Holds named buttons cut from cells of a single texture sheet, kept in the order added. getClicks
 * reads touch pointers 0 to 3, flips their y and collects the names of buttons that report a hit,
 * and the enable overloads skip names not present.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion

class UiTextureSet(file:String, w:Int, h:Int) {

	private var buttons = mutableMapOf<String, UiButton>()
	private var img: Texture
	public  var file = file
	public  var w    = w  // cell width in the texture
	public  var h    = h  // cell height in the texture

	init {
		img = Texture(this.file)
	}

	public fun getTexture() : Texture {
		return img
	}

	public fun addButton(name: String, ix:Int, iy:Int, _x:Float, _y:Float, _w:Float, _h:Float, delay: Float = 0f) {
		// Cell indices scale by cell size: ix=3, w=50 puts the region's left edge at 150; a
		// repeated name overwrites.
		val tex = TextureRegion(img, ix*w, iy*h, w, h)
		val btn = UiButton(tex, delay)
		btn.setPos(_x, _y)
		btn.setSize(_w, _h)
		buttons[name] = btn
	}

	public fun getClicks(clock:Float):MutableList<String> {
		val buttonsClicked = mutableListOf<String>()
		val screenHeight = Gdx.graphics.height.toFloat()
		for(pointer in 0..3) {
			if (Gdx.input.isTouched(pointer)) {
				val mx = Gdx.input.getX(pointer).toFloat()
				// Screen touch y grows downward while button y grows upward, hence the
				// subtraction.
				val my = screenHeight - Gdx.input.getY(pointer).toFloat()
				// The same name can appear more than once when several pointers hit one button.
				buttons.forEach { (name, btn) ->
					if(btn.isClicked(mx, my, clock)) buttonsClicked.add(name)
				}
			}
		}
		return buttonsClicked
	}

	public fun draw(batchSprite: SpriteBatch) {
		buttons.forEach { (name, btn) ->
			btn.draw(batchSprite)
		}
	}


	public fun enable(name: String, en:Boolean) {
		if(buttons.containsKey(name)) {
			buttons[name]?.enabled = en
		}
	}

	public fun enable(names: MutableList<String>, en:Boolean) {
		for(name in names) {
			if(buttons.containsKey(name)) {
				buttons[name]?.enabled = en
			}
		}
	}

	public fun draw(batchSprite: SpriteBatch, name: String, x:Float, y:Float) {
		if(buttons.containsKey(name)) {
			buttons[name]?.draw(batchSprite, x, y)
		}
	}

	public fun reset() {
		buttons.forEach { (name, btn) ->
			btn.reset()
		}
	}
}
