/*
 * Collects a line of text. Creating it shows the onscreen keyboard and installs it as the input
 * processor. Typed characters build the string, a control character such as Enter reports (true,
 * text) to the callback, and a touch reports (false, ""). Both exits hide the keyboard and clear
 * the input processor, so no further events reach it.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor

class GetInputString(cb:(ok:Boolean, input:String) -> Unit) : InputProcessor {

	private var strInput = ""
	private var cbFun : (ok:Boolean, input:String) -> Unit = {ok:Boolean, s:String -> }
	private var debouncedListener = false

	init {
		cbFun = cb
		strInput = ""
		debouncedListener = false
		Gdx.input.setOnscreenKeyboardVisible(true)
		Gdx.input.setInputProcessor(this)

	}

	fun cancel() {
		Gdx.input.setOnscreenKeyboardVisible(false)
		Gdx.input.setInputProcessor(null)
		cbFun.invoke(false, "")
	}

	fun end() {
		Gdx.input.setOnscreenKeyboardVisible(false)
		Gdx.input.setInputProcessor(null)
		cbFun.invoke(true, strInput)
	}

	/**
	 * Polled alternative to touchDown: a touch cancels only after an earlier call has seen no
	 * touch, so a press still held from opening the prompt is ignored.
	 */
	fun isCanceled(isTouched:Boolean) : Boolean {
		if (isTouched) {
			if (debouncedListener) {
				cancel()
				return true
			}
			return false
		} else {
			debouncedListener = true
			return false
		}
	}

	override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
		cancel()
		return true
	}

	override fun keyTyped(character: Char): Boolean {
		// A zero character is swallowed without changing the text.
		if (character.toInt() == 0) {
			return true
		}
		// Backspace deletes the last character; any other control character below space, such as
		// Enter, ends input; everything else is appended.
		if ('\b' == character) {
			strInput = strInput.dropLast(1)
		} else if (' '.toInt() > character.toInt()) {
			end()
		} else {
			strInput += character
		}
		return true
	}

	override fun keyDown(keycode: Int): Boolean {
		return true
	}


	override fun keyUp(keycode: Int): Boolean {
		return true
	}

	override fun mouseMoved(screenX: Int, screenY: Int): Boolean {
		return true
	}

	override fun scrolled(amountX: Float, amountY: Float): Boolean {
		return false
	}

	override fun touchCancelled(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
		return false
	}

	override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
		return true
	}

	override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
		return true
	}
}
