/*
 * Stores each run as a file under filesDir/past_runs, named by a Base64 form of its key, and
 * reads, renames, deletes and lists the files by that key. prepareBundle gathers every stored file
 * into one gzipped JSON object in filesDir/export.
 */
package com.privobex.rdtest

import android.content.Context
import android.text.format.DateFormat
import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.JsonPrimitive

fun encodeFilename(fn: String): String {
    // The character '/' would split the path, so it is swapped, along with '=' and '+'. Base64
    // output never contains '!', '-' or '_', so decodeFileName can reverse the three swaps
    // exactly.
    return Base64.encodeToString(fn.toByteArray(), Base64.NO_WRAP).replace("/","!").replace("=","-").replace("+","_")
}

fun decodeFileName(fn: String): String {
    return Base64.decode(fn.replace("!","/").replace("-","=").replace("_","+"),Base64.DEFAULT).decodeToString()
}

fun saveToFile(context: Context, key: String, data: ByteArray) {
    val fn = encodeFilename(key) 
    val dir = File(context.filesDir,"past_runs")
    // mkdirs creates past_runs on the first save and does nothing if the directory already exists.
    dir.mkdirs() 
    val f = File(dir,fn)
    val bf = BufferedOutputStream(FileOutputStream(f))
    bf.write(data)
    bf.close()
}

fun readFromFile(context: Context, key: String): ByteArray {
    val fn = encodeFilename(key) 
    val dir = File(context.filesDir,"past_runs")
    dir.mkdirs() 
    val f = File(dir,fn)
    val data = ByteArray(f.length().toInt())
    val bf = BufferedInputStream(FileInputStream(f))
    bf.read(data,0,data.size)
    bf.close()
    return data 
}


fun checkFileExists(context: Context, key: String): Boolean  {
    val fn = encodeFilename(key) 
    val dir = File(context.filesDir,"past_runs")
    val f = File(dir,fn)
    return f.exists() 
}

fun renameFile(context: Context, key: String, nextKey: String): Boolean {
    val fn = encodeFilename(key) 
    val nfn = encodeFilename(nextKey)  
    val dir = File(context.filesDir,"past_runs")
    val f = File(dir,fn)
    val nf = File(dir,nfn) 
    return f.renameTo(nf)
}

fun deleteFile(context: Context, key: String) {
    val fn = encodeFilename(key) 
    val dir = File(context.filesDir,"past_runs")
    dir.mkdirs() 
    val f = File(dir,fn)
    f.delete() 
}

fun listStorage(context: Context): List<String> {
    val dir = File(context.filesDir,"past_runs")
    dir.mkdirs() 
    // A null from dir.list becomes an empty list. Names are decoded back to keys, and the
    // descending sort puts the newest timestamp-prefixed keys first.
    return (dir.list() ?: arrayOf()).map{decodeFileName(it)}.sortedDescending() 
}

fun prepareBundle(context: Context): File {
    val exportDir = File(context.filesDir,"export")
    // Removing the old export directory leaves only the new bundle in it.
    if(exportDir.exists()) { exportDir.deleteRecursively() }
    exportDir.mkdirs() 
    val fn = "${DateFormat.format("yyyy-MM-dd_HH-mm-ss",Date())}-rdtest-bundle.rtbundle"
    val f = File(exportDir,fn)
    val fs = BufferedOutputStream(FileOutputStream(f))
    val gz = GZIPOutputStream(fs)
    gz.write("{".toByteArray())
    var sep = ""
    for(k in listStorage(context)) {
        val v = readFromFile(context, k) 
        gz.write(sep.toByteArray())
        // Keys are quoted as JSON strings while file bytes go in unquoted, giving
        // {"k1":<file1>,"k2":<file2>}. The result is valid JSON only when each stored file holds a
        // JSON value.
        gz.write(JsonPrimitive(k).toString().toByteArray())
        gz.write(":".toByteArray())
        gz.write(v)
        sep = "," 
    }
    gz.write("}".toByteArray()) 
    // Closing gz finishes the gzip stream and writes its trailer into fs.
    gz.close()
    fs.close()
    return f
}
