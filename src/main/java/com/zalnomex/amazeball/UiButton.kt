/*
 * Draws a texture in a rectangle while enabled and reports points strictly inside it as hits,
 * throttled by a delay against a clock the caller passes in.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion

class UiButton(texreg:TextureRegion, _delay:Float = 0f) {


	private var tex : TextureRegion
	public var texreg : TextureRegion

	public var x = 0f
	public var y = 0f
	public var w = 0f
	public var h = 0f

	public var enabled = true
	public var delay   = 0f
	public var nextClick = 0f

	init {
		tex = texreg
		this.texreg = texreg
		delay = _delay

	}

	public fun getTexture () : TextureRegion {
		return tex
	}

	public fun setPos (_x:Float, _y:Float) {
		x = _x
		y = _y
	}

	public fun setSize(_w:Float, _h:Float) {
		w = _w
		h = _h
	}

	/**
	 * Needs w and h set first; sx=0, sw=100, w=20 gives x=40.
	 */
	public fun center (sx:Float, sy:Float, sw:Float, sh:Float) {
		x = sx + sw/2f - w/2f
		y = sy + sh/2f - h/2f
	}

	/**
	 * With delay 0.5 and nextClick 0, a call at clock 10 arms nextClick to 10.5, so even a first
	 * press waits; each hit re-arms it.
	 */
	public fun isClicked(mx:Float, my:Float, clock:Float):Boolean {
		var ret = false
		if(nextClick < delay) nextClick = clock + delay
		if(enabled && !(clock < nextClick)) {
			if (mx > x && mx < x + w && my > y && my < y + h) ret = true
			if (ret) nextClick = clock + delay
		}
		return ret
	}

	public fun draw(batchSprite:SpriteBatch) {
		if(enabled) {
			batchSprite.draw(tex, x, y, w, h)
		}
	}

	// Draws at the given position regardless of the enabled state
	public fun draw(batchSprite:SpriteBatch, _x: Float, _y:Float) {
		batchSprite.draw(tex, _x, _y, w, h)
	}

	public fun reset () {
		nextClick = 0f
	}

}
