/*
 * Loads game textures and models through a libGDX AssetManager and finds them by short ids. load
 * scans the themes folder for tile and sky textures, queues the fixed model list and records each
 * id's path, class, scale and rotation in assetMap. update must then be called until it returns
 * true, and the first true applies scale and rotation to the models. get and getProp read through
 * assetMap, so ids exist only after load.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3

class GameAssets {
    class MyFileResolver(ext: String) : FileHandleResolver {
        private var extdir = ext
        /**
         * Prefers a file under the external directory and falls back to the internal asset; when
         * the directory name is empty the internal file is always used.
         */
        override fun resolve(file: String): FileHandle {
            var ans=Gdx.files.external("$extdir/$file")
            if (extdir.length>0 && ans.exists()) return ans else return Gdx.files.internal(file)
        }
    }    
        
    /**
     * Each entry holds an enabled flag, path, asset class, uniform scale and rotation. load reads
     * them by index, so the order must not change.
     */
    private val assetList = mapOf(
        "sky" to arrayOf(true,"models2/sky.obj",
                         Model::class.java,200F,Quaternion(1F,0F,0F,0F)),
        "goal" to arrayOf(true,"models2/star3.obj",Model::class.java,0.8F,Quaternion(0F,0F,0F,0F)),
        "coin" to arrayOf(true,"models2/coin2.obj",Model::class.java,1F,Quaternion(0F,0F,0F,0F)),
        "key" to arrayOf(true,"models2/key2.obj",Model::class.java,0.8F,Quaternion(0F,0F,0F,0F)),
        "door" to arrayOf(true,"models2/door3.obj",Model::class.java,0.8F,Quaternion(0F,0F,0F,0F))
    )
    private val assetManager = AssetManager(MyFileResolver(""))
    private val assetMap = linkedMapOf<String,Map<String,Any>>()
    var needInit=true
    val progress:Float
        get() = assetManager.progress
    
    fun update() :Boolean {
        val ans = assetManager.update()
        // needInit makes the node transform pass run once per load, and load resets it.
        if (ans && needInit) {
            needInit=false
            assetMap.forEach { (_, properties) ->
                val scale = properties["scale"] as Float
                // Models with scale 1 are left untouched, so their rotation entry is not applied
                // either.
                if (1f != scale && properties["class"] as Class<*> == Model::class.java) {
                    val vec = Vector3(scale, scale, scale)
                    val model = assetManager.get(properties["path"] as String, Model::class.java)
                    for (idx in 0..(model.nodes.size-1)) {
                        model.nodes[idx].scale.set(vec)
                        val rotation=model.nodes[idx].rotation
                        rotation.set(properties["rotation"] as Quaternion)
                    }
                    model.calculateTransforms()
                }
            }
        }
        return ans
    }

    private fun getFileName(path:String):String { val parts=path.split("/") ;return if (parts.size<=0) "" else parts[parts.size-1] } 
    /**
     * Collects the positive integers in a name and skips zeros; for example tile-3-64.png gives
     * [3, 64].
     */
    private fun getNums(str:String):Array<Int> = ("(\\d+)".toRegex().findAll(str)).iterator()
        .asSequence().fold(emptyArray<Int>()){acc, s->if (s.value.toInt()>0) acc+s.value.toInt() else acc}

    fun clear(){
        assetManager.clear()
    }
    
    fun load(){
        // Clearing the manager and setting needInit lets a repeated call reload everything and
        // redo the model transforms.
        assetManager.clear()
        needInit=true
        val tileRegex =Regex("^tile-.*")
        val skyRegex =Regex("^sky-.*")
        val files = Gdx.files.internal("themes/").list()
        files.forEach {f ->
            val fileStr=f.toString()
            val filename=getFileName(fileStr)
            if (tileRegex.matches(filename)) {
                val nums=getNums(filename)
                // A tile name needs two positive numbers: the first forms the id, such as tile3,
                // and the second is kept as textureWidth.
                if (2<=nums.size) {
                    assetManager.load(fileStr,Texture::class.java)
                    assetMap["tile${nums[0]}"]=mapOf("path" to fileStr,"textureWidth" to nums[1],
                    "class" to Texture::class.java,"scale" to 1F,"rotation" to Quaternion(0F,0F,0F,0F)) 
                }
            }
            if (skyRegex.matches(filename)) {
                val nums=getNums(filename)
                if (1<=nums.size) {
                    assetManager.load(fileStr,Texture::class.java)
                    assetMap["sky${nums[0]}"]=mapOf("path" to fileStr,"class" to
                    Texture::class.java,"scale" to 1F,"rotation" to Quaternion(0F,0F,0F,0F))
                }
            }
        }
        assetList.forEach { (item, properties) -> 
            if (properties[0] as Boolean) {
                assetManager.load(properties[1] as String, properties[2] as Class<Any>)
                assetMap[item]=mapOf("path" to properties[1],"class" to properties[2],
                                        "scale" to properties[3],"rotation" to properties[4])
            }
        }
    }

    fun get(id:String): Any? {
        val properties=assetMap[id] ?: return null 
        // Unknown ids return null, but a known id whose asset has not finished loading makes the
        // AssetManager throw.
        return assetManager.get(properties["path"] as String, properties["class"] as Class<Any>)
    }

    fun getProp(id:String,prop:String): Any? {
        val properties=assetMap[id] ?: return null 
        return properties[prop]
    }

}
