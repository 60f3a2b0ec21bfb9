/*
 * Android entry point that keeps the display awake, checks the internet permission and then starts
 * the game with a logging callback in its options map. The Log entry is a lambda taking a level
 * and a message, so game code can write to Android's log without depending on it.
 */
package com.zalnomex.amazeball

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

/** Launches the Android application.  */
class AndroidLauncher : AndroidApplication() {
    private val APPNAME = C.APPNAME

    private val PERMISSIONS_REQUEST_CODE = 101

    /**
     * Returns true only when every listed permission is granted. At the first missing one it
     * requests the whole array and checks that permission once more, returning false if it is
     * still denied, so the permissions after it go unchecked.
     */
    private fun  getPermission(permissions:Array<String>):Boolean {
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(APPNAME,"You have permission : $permission")
            }
            else {
                ActivityCompat.requestPermissions(this,permissions,PERMISSIONS_REQUEST_CODE)
                // check again after the request
                if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                    Log.e(APPNAME,"You DO NOT have permission : $permission")
                    return false;
                } else Log.d(APPNAME,"You have permission : $permission")
            }
        }
        return true;
    }

    fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // keep the screen on
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val permissions=arrayOf("android.permission.INTERNET")
        // When the check fails, onCreate returns before initialize, so this activity instance
        // never starts the game.
        if (!getPermission(permissions)) return
        
        val config = AndroidApplicationConfiguration()
        // Creates the app's external files directory if it is missing; the null check covers
        // storage that is not available.
        getExternalFilesDir(null)?.mkdirs()
        // level 1 is logged as error, 2 as warning, anything higher as debug
        val opts=linkedMapOf<String,Any>("Log" to { level:Int, msg:String ->
            when {
                1 >= level -> Log.e(APPNAME, msg)
                2 >= level -> Log.w(APPNAME, msg)
                else -> Log.d(APPNAME, msg)
            }
        } )
        initialize(AmazeBallGame(opts), config)

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,permissions:Array<String>,
        grantResults:IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {
                // Only the first result is read, which fits the single permission requested in
                // onCreate.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Log.d(APPNAME,"Permission granted : $permissions")
                else Log.d(APPNAME,"Permission denied : $permissions") 

            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }                                             
    }
}
