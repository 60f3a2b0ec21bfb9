/*
 * Parses JSON text into trees of mutable String-keyed maps and read-only lists, and reads or
 * writes values in such trees by a key path split on a separator. decode handles one object or
 * array per call and recurses for each nested brace. The caller and the nested call share the scan
 * position through the opts map under the empty key. With opts bestEffort set to true, decode also
 * accepts unquoted keys and values, '=' and ';' as separators, comments, and a top level with no
 * braces. Decode wraps the result in PropertyBag, whose getAt follows the same path rules as at;
 * Test prints the results for strict and loose samples.
 */
package com.zalnomex.amazeball

class EinfachJson {
    /**
     * Wraps one decoded value, normally a map, a list or null; the copy constructor assigns the
     * same map reference, so both bags see later changes.
     */
    class PropertyBag {
        var map: Any? = null
        constructor() { }
        constructor(m: Any?) { map= m }
        constructor(pb: PropertyBag) {  map= pb.map }
        /**
         * An empty key returns the whole list or map. On a list the key is parsed as an index, so
         * "2" reads element 2, and a non-numeric key throws NumberFormatException. Any value that
         * is not a list is cast as a map.
         */
        operator fun get(k:String): Any? {
            if(map==null) { return null } else
            if(map is List<*>) {
                if(k.length<=0) { return map as List<Any?> }
                return (map as List<Any?>)[k.toInt()] } else
            {
                if(k.length<=0) { return map as MutableMap<String,Any?>}
                return (map as MutableMap<String,Any?>)[k]
            }
        }
        /**
         * A bag holding null becomes an empty map first. A list element can only be replaced at an
         * index that already exists.
         */
        fun set(k:String,v:Any?) {
            if(map==null) { map= mutableMapOf<String,Any?>() }
            if(map is List<*>) { (map as MutableList<Any?>)[k.toInt()] = v } else
            { (map as MutableMap<String,Any?>)[k] = v }
        }
        /**
         * Walks one path segment at a time: with sep "." and key "colors.star" it reads "colors"
         * from the top map, then "star" from that map. A missing key, an index past the end, a
         * scalar reached early, or any exception (for example a non-numeric or negative list
         * index) yields def. An empty sep makes the whole key one segment.
         */
        fun getAt(sep: String,key:String,def:Any?=null):Any? {
            try {
                var cm= map
                var path= if(sep.length>0) { key.split(sep) } else { listOf<String>(key) }
                while(cm!=null && path.count()>0) {
                    if(cm is List<*>) {
                     val ml= cm as List<Any?>
                     val nk= path.take(1)[0].toInt()
                     path= path.drop(1)
                     if(nk>=ml.count()) { return def } else { cm= ml[nk] }
                    } else
                    if(cm is Map<*,*>) {
                     val mm= cm as Map<String,Any?>
                     val nk: String= path.take(1)[0]
                     path= path.drop(1)
                     if(!mm.containsKey(nk)) { return def } else { cm= mm[nk] }
                    } else
                    {
                        return def
                    }
                }
                // A key stored with a null value stops the loop early: the result is null if that
                // was the last segment, and def if segments remain.
                if(path.count()>0) { return def }
                return cm
            } catch(e: Exception) { return def }
        }
        fun isSet(sep: String,key:String):Boolean {
            // A key present with a null value counts as not set, because getAt returns that null.
            return getAt(sep,key,null)!=null
        }
        /**
         * Doubles and Floats are truncated, so -3.5 gives -3, and a String is parsed, throwing
         * NumberFormatException if it is not numeric. A Long, which decode produces for integers
         * beyond Int range, falls through to def, as do Booleans, maps and lists.
         */
        fun getInt(sep: String,key:String,def:Int):Int {
            val ro= getAt(sep,key,def)
            if(ro is Int) { return ro } else
            if(ro is Float) { return ro.toInt() } else
            if(ro is Double) { return ro.toInt() } else
            if(ro is String) { return ro.toInt() } else
            { return def}
        }
        /**
         * As in getInt, only Int, Float, Double and String convert; a Long or Boolean returns def.
         */
        fun getFloat(sep: String,key:String,def:Float):Float {
            val ro= getAt(sep,key,def)
            if(ro is Int) { return ro.toFloat() } else
            if(ro is Float) { return ro } else
            if(ro is Double) { return ro.toFloat() } else
            if(ro is String) { return ro.toFloat() } else
            { return def}
        }
        /**
         * Numbers are formatted with Kotlin's toString, so the Double 3.14 gives "3.14". Booleans,
         * Longs, maps and lists return def.
         */
        fun getString(sep: String,key:String,def:String):String {
            val ro= getAt(sep,key,def)
            if(ro is Int) { return "${ro}" } else
            if(ro is Float) { return "${ro}" } else
            if(ro is Double) { return "${ro}" } else
            if(ro is String) { return ro } else
            { return def}
        }
        /**
         * Creates any missing intermediate maps: on an empty bag, "a.b.c" creates maps a and b and
         * stores value under c. Every failure, including a path running through a scalar, is
         * rethrown as one Exception naming the key, with the original as cause. Returns value
         * unchanged.
         */
        fun setAt(sep: String,key:String,value:Any?):Any? {
            if(map==null) { map= mutableMapOf<String,Any?>() }
            try {
                var cm: Any?= map
                var path:List<String> = key.split(sep)
                while(cm!=null && path.count()>0) {
                    if(cm is List<*>) {
                        val ml = cm as MutableList<Any?>
                        val nk = path.take(1)[0].toInt()
                        path = path.drop(1)
                        if(path.count()>0) {
                            // A null element at an existing index is replaced by a new map; an
                            // index past the end makes the assignment throw.
                            if(ml.getOrNull(nk)==null) {
                             ml[nk]= mutableMapOf<String,Any?>()
                            }
                            cm = ml[nk]
                        } else {
                         ml[nk]= value
                        }
                    } else
                    if(cm is MutableMap<*,*>) {
                        val mm= cm as MutableMap<String,Any?>
                        val nk: String= path.take(1)[0]
                        path= path.drop(1)
                        if(path.count()>0) {
                            // An existing key is kept and descended into, even if it holds a
                            // scalar; the next step then hits the else branch and throws.
                            if(!mm.containsKey(nk)) {
                             mm[nk]= mutableMapOf<String,Any?>()
                            }
                            cm= mm[nk]
                        } else {
                         mm[nk]= value
                        }
                    } else
                    {
                        throw Exception("EinfachJson.PropertyBag: setAt($key) failed")
                    }
                }
                // Reached when an intermediate key held null, which ends the loop with segments
                // left.
                if(path.count()>0) { throw Exception("EinfachJson.PropertyBag: setAt($key) failed") }
            } catch(e: Exception) { throw Exception("EinfachJson.PropertyBag: setAt($key) failed", e) }
            return value
        }
    }
    fun decodeString(str: String): String
    {
        var result = "";
        var pos = 0
        val LEN = str.length

        while (pos < LEN)
        {
            val c = str[pos]
            if ('\\' == c)
            {
                pos++
                if (pos < LEN)
                {
                    val ct = str[pos]
                    if (ct == '\\' || ct == '\'' || ct == '/' || ct == '"')
                    {
                        result += str[pos]; }
                    else if (ct == 'b') { result += "\b"; }
                    else if (ct == 'n') { result += "\n"; }
                    else if (ct == 'r') { result += "\r"; }
                    else if (ct == 't') { result += "\t"; }
                    else if (ct == 'u')
                    {
                        if (pos + 4 < LEN)
                        {
                            pos++
                            try {
                                // If the four characters are not hex, nothing is appended, but pos
                                // still advances past all four, so they vanish from the output.
                                val rc = str.substring(pos, pos + 4).toInt(16)
                                result += rc.toChar()
                            }
                            catch (e: Exception) {
                            }
                            pos += 3 // the loop's pos++ steps past the last digit
                        }
                    }
                }
            }
            else
            {
                result += c
            }
            pos++
        }
        return result
    }
    /**
     * Returns the first index at or after sp that is not a space, tab, CR or LF, or str.length if
     * there is none.
     */
    fun skipWhitespace(str: String,sp: Int):Int
    {
        var p = sp
        while (p < str.length && (' ' == str[p] || '\t' == str[p] || '\r' == str[p] || '\n' == str[p]))
        {
            p++
        }
        return p
    }
    fun Decode(str: String, opts: MutableMap<String,Any?> = mutableMapOf()): PropertyBag {
        return PropertyBag(decode(str,opts))
    }
    // opts[""] is the start position; nested calls write back the position after their value
    fun decode(str: String, opts: MutableMap<String,Any?> = mutableMapOf()): Any? {
        // mode 1 fills result and mode 2 fills resultList; kv is the pending key and v the pending
        // value. isNull records a literal null, so a null element still counts when a list closes.
        var result = mutableMapOf<String, Any?>()
        var resultList = listOf<Any?>()
        val LEN = str.length
        val bestEffort= if(opts.containsKey("bestEffort")) {opts["bestEffort"] as Boolean} else false
        var pos = if(opts.containsKey("")) {opts[""] as Int} else {0}
        var kv = ""
        var v: Any? = null
        var mode = 0
        var isNull = false

        // The first non-blank character picks the mode. In bestEffort mode any other character
        // starts a brace-less object without being consumed, which is how "sky = 2; tile = 1"
        // becomes a map.
        pos= skipWhitespace(str,pos)
        if(pos<LEN)
        {
            val tc = str[pos]
            if ('{' == tc) { pos++; mode = 1; }
            else
            if ('[' == tc) { pos++; mode = 2; }
            else
            {
                if(!bestEffort) { throw Exception("EinfachJson: Invalid token " + str[pos] + "" + pos + "]") }
                mode= 1
            }
        }
        while(pos<LEN)
        {
            pos= skipWhitespace(str,pos)
            if(pos>=LEN) { break }
            val tc = str[pos]
            if ('}' == tc || ']' == tc)
            {
                // A mismatched closing bracket throws even in bestEffort mode.
                if ((mode == 1 && '}' != tc) || (mode == 2 && ']' != tc))
                {
                    throw Exception("EinfachJson: Invalid token " + str[pos] + "" + pos + "]")
                }
                else
                {
                    // This shadowing pos is the index just past the bracket; it is written back
                    // only when the caller supplied a position, as nested calls do.
                    val pos = pos + 1
                    if (mode == 1 && kv.length > 0)
                    {
                        result[kv] = v
                    }
                    else if (mode == 2 && (v!=null || isNull))
                    {
                        resultList = resultList.plusElement(v)
                    }
                    if(opts.containsKey("")) {
                        opts[""] = pos
                    }
                    if (mode == 2) { return resultList; }
                    return result
                }
            }
            else if (':' == tc || ('=' == tc && bestEffort))
            {
                // The colon is only checked and skipped; the key itself was already captured from
                // the preceding string or token.
                if(!bestEffort) {
                    if (mode == 2)
                        {
                            throw Exception("EinfachJson: Invalid token " + str[pos] + "" + pos + "]")
                        }
                        else if (mode == 1 && kv.length <= 0)
                        {
                            throw Exception("EinfachJson: Invalid key value at " + str[pos] + "" + pos + "]")
                        }
                        else if (v!=null)
                        {
                            throw Exception("EinfachJson: Extra token " + str[pos] + "" + pos + "]")
                        }
                    }
                    pos++
            }
            else if ('{' == tc || '[' == tc)
            {
                if(!bestEffort) {
                 if (mode == 1 && kv.length <= 0)
                 {
                    throw Exception("EinfachJson: Invalid key value at " + str[pos] + "" + pos + "]")
                 }
                 else if (v!=null)
                 {
                    throw Exception("EinfachJson: Extra value at " + str[pos] + "" + pos + "]")
                 }
                }
                // The nested call gets a copy of opts, so bestEffort carries over and only nOpt
                // receives the child's end position.
                val nOpt = opts.toMutableMap()
                nOpt[""] = pos
                v = decode(str ,nOpt)
                // A child that reaches the end without its closing bracket never writes back a
                // position, so nOpt still holds pos and this throws even in bestEffort mode.
                if (pos >= nOpt[""] as Int)
                {
                    throw Exception("EinfachJson: Failed to parse array at [" + pos + "]")
                }
                pos = nOpt[""] as Int
            }
            else if (',' == tc || (';' == tc && bestEffort))
            {
                // A comma commits the pending pair. In a list the element is added even when v is
                // null, so "[,1]" gives [null, 1]; in an object "a":null is stored as a null
                // entry.
                pos++
                if (mode == 1 && kv.length > 0)
                {
                    result[kv] = v
                }
                else if (mode == 2)
                {
                    resultList = resultList.plusElement(v)
                }
                kv=""
                v= null
                isNull= false
            }
            else if ('"' == tc)
            {
                pos++
                if(!bestEffort)
                 if (pos >= LEN ) {
                    throw Exception("EinfachJson: Out of bytes in string at [" + pos + "]")
                 }
                // Finds the closing quote, stepping over each backslash and the character after
                // it, so an escaped quote does not end the string.
                var pk = pos
                while (pk < LEN && '"' != str[pk])
                {
                    if ('\\' == str[pk] && pk + 1 < LEN)
                    {
                        pk += 2
                    }
                    else
                    {
                        pk++
                    }
                }
                if(!bestEffort)
                 if(pk >= LEN)
                 {
                    throw Exception("EinfachJson: Out of bytes before end of string at [" + pos + "]")
                 }
                // An empty string sets neither key nor value, so {"a":""} stores a as null and an
                // empty key "" is ignored.
                if (pos < pk)
                {
                    // In an object the first string becomes the key and the next the value; in a
                    // list it is the value.
                    if (mode == 1 && kv.length <= 0)
                    {
                        kv = decodeString(str.substring(pos, pk))
                    }
                    else if (v == null)
                    {
                        v = decodeString(str.substring(pos, pk))
                    }
                    else if(bestEffort)
                    {
                    }
                    else
                    {
                        throw Exception("Extra value \"" + str.substring(pos, pk) + "" + pos + "]")
                    }
                }
                pos = pk + 1
            }
            else
            {
                // Bare tokens are literals, numbers, and in bestEffort mode comments and unquoted
                // text.
                if(!bestEffort && mode == 1 && kv.length <= 0)
                {
                    throw Exception("EinfachJson: No key, Invalid token " + tc + "" + pos + "]")
                }
                if(!bestEffort && v!=null)
                {
                    throw Exception("EinfachJson: Extra value at token " + tc + "" + pos + "], already have " + v)
                }
                // true and false match in any letter case, so TRUE also gives true.
                if (4 <= LEN - pos && Regex(pattern = """true""", option = RegexOption.IGNORE_CASE,).matches(str.substring(pos, pos+4)))
                {
                    v= true
                    pos+=4
                }
                else if (5 <= LEN - pos && Regex(pattern = """false""", option = RegexOption.IGNORE_CASE,).matches(str.substring(pos, pos+5)))
                {
                    v= false
                    pos+=5
                }
                else if (!bestEffort && str.startsWith("null", pos))
                {
                    isNull= true
                    pos+=4
                }
                else if ('+' == tc || '-' == tc || '.' == tc || ('0' <= tc && tc <= '9'))
                {
                    var isDouble = false
                    var pk = pos + 1
                    if ('.' == tc)
                    {
                        isDouble = true
                    }
                    while (pk < LEN && ((!isDouble && '.' == str[pk]) || ('0' <= str[pk] && str[pk] <= '9')))
                    {
                        if ('.' == str[pk])
                        {
                            isDouble = true
                        }
                        pk++
                    }
                    // matchAt accepts an exponent only if it starts exactly at pk, right after the
                    // digits.
                    val exp = Regex("[eE][+-]?[0-9]+").matchAt(str, pk)
                    if (exp != null)
                    {
                        isDouble = true
                        pk = exp.range.last + 1
                    }
                    var n: Any
                    var ns = str.substring(pos, pk)
                    if ('.' == ns[0])
                    {
                        ns = "0" + ns
                    }
                    try {
                        n = if (isDouble) { ns.toDouble() } else { ns.toIntOrNull() ?: ns.toLong() }
                        pos = pk
                        v = n
                    }
                    catch (e: Exception) {
                        // A malformed number such as a lone "+" throws in both modes.
                        throw Exception("EinfachJson: Exception reading number \"" + ns + "\" in JSON at [" + pos + "]")
                    }
                }
                else
                {
                    if(!bestEffort)
                    {
                        throw Exception("EinfachJson: !Invalid token " + tc + "" + pos + "]")
                    }
                    var sEnd = pos + 1
                    // '//' and '#' comments run to the end of the line
                    if (sEnd < LEN && '/' == tc && '/' == str[sEnd])
                    {
                        while (pos < LEN)
                        {
                            // A backslash skips the next character, so an escaped line break does
                            // not end the comment.
                            if ('\\' == str[pos]) { pos += 2 } else
                            if ('\r' == str[pos] || '\n' == str[pos]) { break }
                            else { pos++ }
                        }
                    } else
                    if ('#' == tc)
                    {
                        while (pos < LEN)
                        {
                            if ('\\' == str[pos]) { pos += 2 } else
                            if ('\r' == str[pos] || '\n' == str[pos]) { break }
                            else { pos++ }
                        }
                    } else
                    if (sEnd < LEN && '/' == tc && '*' == str[sEnd])
                    {
                        pos += 2
                        while (pos < LEN - 1)
                        {
                            if ('*' == str[pos] && '/' == str[pos + 1])
                            {
                                pos += 2; break
                            }
                            else { pos += 1 }
                        }
                    } else {
                        // unquoted token up to the next separator, line end or comment
                        var tokenEnd = false
                        // The token runs to a separator, bracket, line end or "//". A single '/'
                        // and inner spaces stay in it, so "title = hello world" gives the value
                        // "hello world" after trimming.
                        while (sEnd < LEN && !tokenEnd)
                        {
                            if ('\\' == str[sEnd]) { sEnd += 2 } else
                            if (',' == str[sEnd] || ':' == str[sEnd] || ';' == str[sEnd] || '#' == str[sEnd] || '=' == str[sEnd]) { tokenEnd = true } else
                            if ('{' == str[sEnd] || '}' == str[sEnd] || '[' == str[sEnd] || ']' == str[sEnd]) { tokenEnd = true } else
                            if ('\r' == str[sEnd] || '\n' == str[sEnd]) { tokenEnd = true } else
                            if ('/' == str[sEnd])
                            {
                                if ((sEnd + 1 < LEN) && '/' == str[sEnd + 1]) { tokenEnd = true } else { sEnd += 1 }
                            }
                            else { sEnd++ }
                        }
                        if (pos >= LEN)
                        {
                            throw Exception("EinfachJson: Out of bytes before end of string at ["+ pos + "]")
                        }
                        // In an object the first unquoted token is the key and the next the value;
                        // a further token before a separator is dropped.
                        if (mode == 1 && kv.length <= 0)
                        {
                            kv = decodeString(str.substring(pos, sEnd).trim())
                        }
                        else if (v == null)
                        {
                            v = decodeString(str.substring(pos, sEnd).trim())
                        }
                        pos = sEnd
                    }
                }
            }
            // In bestEffort mode a finished value is committed at once rather than at the next
            // comma, so entries separated only by line breaks, or following a nested object, are
            // kept.
            if(bestEffort) {
             // a key followed only by blanks up to the line end gets an empty value
             if(kv.length>0 && v==null) {
                var done = false
                while(!done && pos<LEN) {
                    val ch= str[pos]
                    if(' '==ch || '\t'==ch) { pos++ }
                    else {
                        if('\r'==ch || '\n'==ch) { v= "" }
                        done= true
                    }
                }
             }
             if(v!=null) { if(mode==1 && kv.length>0) { result[kv]= v }
             else if(mode==2) { resultList+= v }
             kv =""; v = null } }
        }
        // Input ending before the closing bracket throws in strict mode. In bestEffort mode the
        // values collected so far are returned.
        if(!bestEffort) { throw Exception("EinfachJson: Out of bytes before end of JSON at ["+ pos + "]") }
        if (mode == 2)
        {
            return resultList
        }
        else
        {
            return result
        }
    }
    /**
     * Same walk as PropertyBag.getAt, applied to any tree passed in, such as a decode result;
     * failures and missing segments give def.
     */
    fun at(map: Any?, sep: String,key: String,def: Any? = null): Any?
    {
        try {
         var cm = map
         var path= if(sep.length>0) { key.split(sep) } else { listOf<String>(key) }
         while(cm!=null && path.count()>0) {
             if(cm is List<*>) {
                 val ml= cm as List<Any?>
                 val nk= path.take(1)[0].toInt()
                 path= path.drop(1)
                 if(nk>=ml.count()) { return def } else { cm= ml[nk] }
             } else
             if(cm is Map<*,*>) {
               val mm= cm as Map<String,Any?>
               val nk: String= path.take(1)[0]
               path= path.drop(1)
               if(!mm.containsKey(nk)) { return def } else { cm= mm[nk] }
             } else
             {
                return def
             }
         }
         if(path.count()>0) { return def }
         return cm
        } catch(e: Exception) { return def }
    }
    /**
     * Decodes strict samples with no exception handling; each loose sample is tried strictly,
     * printing any exception, then decoded again with bestEffort.
     */
    fun Test() {
     val strictSamples= arrayOf(
    """{"name":"level \"one\"", "sky":2, "camDist":-3.5, "colors":{"star":"#ffffff","door1":"\u0041"}}""",
    """{"a":"b", "c":{"d":3.14,"e":{"int":1234,"true":true,"false":false}}}"""
     )
     val looseSamples= arrayOf(
    """{name: level one, sky: 2, done: true}""",
    """sky = 2; tile = 1; camDist = 3.5""",
    """# a level header
sky = 1 # the sky
tile = 2""",
    """camDist = /* near */ 3.5 // metres
// maxJump = 10
raftSpeed = 2""",
    """coinColor =
starColor = "#ffffff"""",
    """level { sky = 1; tile = 2 }; title = hello world"""
     )
     for(j in 0..strictSamples.count()-1)
     {
       println("${strictSamples[j]}");
       println("OUT : ${decode(strictSamples[j])}");
    }
     for(j in 0..looseSamples.count()-1)
     {
       println("${looseSamples[j]}");
       try {
       println("OUT : ${decode(looseSamples[j])}");
       } catch(e: Exception) {
         println("EXCEPTION: $e")
       }
       println("OUT : ${decode(looseSamples[j],mutableMapOf( Pair("bestEffort",true)))}");
     }
     // The empty key becomes the literal segment "", which the sample map lacks, so the default,
     // an empty string, is printed.
     println("${at(decode(strictSamples[0]),".","","")}")
    }
}
