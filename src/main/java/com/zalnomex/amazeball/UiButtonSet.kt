/*
 * Loads one texture sheet, cuts it into w-by-h cells and keeps named buttons made from those cells
 * in the order added. Each frame getClicks polls up to four touch pointers and asks every button
 * whether it was hit, while enable and reset pass on to the named or all buttons.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion

class UiButtonSet(file:String, w:Int, h:Int) {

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
		// Cell (2,1) with w=64, h=32 starts at pixel (128,32); reusing a name replaces the earlier
		// button.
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
				// Touch y runs from the top and drawing y from the bottom, so it is flipped to
				// match button coordinates.
				val my = screenHeight - Gdx.input.getY(pointer).toFloat()
				// A button hit by two pointers is listed twice, though a nonzero delay blocks the
				// second hit.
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
