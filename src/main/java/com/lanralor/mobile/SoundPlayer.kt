/*
 * Loads every file in the app's "sounds" asset folder into a SoundPool and plays them by their
 * pool ids. The init block builds the pool first, so loadSounds must run after construction and
 * before any playSound, storing each SoundFile with the sample id that load returned. Loading is
 * asynchronous; setOnLoadCompleteListener lets callers learn when samples are ready, and release
 * frees the pool.
 */
package com.lanralor.mobile

import android.content.Context
import android.content.res.AssetManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log

import java.io.IOException

class SoundPlayer(context: Context) {
    private var sounds: MutableList<SoundFile>?
    private var soundBuilder: SoundPool.Builder
    private var assets: AssetManager?
    private var soundPool: SoundPool?
    private fun loadSound(s: SoundFile) {
        val afd = assets?.openFd(s.pathName)
        // The index holds the pool's sample id, or -1 when there is no pool.
        s.index = soundPool?.load(afd, 1) ?: -1
    }

    fun loadSounds() {
        val soundNames: Array<String>
        try {
            val assets = assets
            // list returns names relative to the folder, so the loop prefixes "sounds/" to build
            // the asset path that openFd expects.
            soundNames = assets?.list("sounds")!!
            Log.d("Sound Player", "Fetched " + soundNames.size + " sound files")
        } catch (e: IOException) {
            Log.e("Sound Player", "Error accessing sound folder", e)
            return
        }
            for (filename in soundNames) {
                try {
                    val s = SoundFile("sounds/$filename")
                    loadSound(s)
                    sounds?.add(s)
                } catch (e: IOException) {
                    // A file that fails to open is logged and skipped, so the others still load.
                    Log.e("Sound Player", "Could not load sound: $filename", e)
                }
            }
    }

    fun getSounds(): MutableList<SoundFile> {
        return sounds as MutableList<SoundFile>
    }

    fun playSound(sound: SoundFile) {
        val soundID = sound.index
        // The arguments play once at full left and right volume, priority 1, normal rate.
        soundPool?.play(soundID, 1f, 1f, 1, 0, 1f)
    }

    fun release() {
        Log.d("Sound Player", "Cleaning resources..")
        soundPool?.release()
    }

    fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener) {
        soundPool?.setOnLoadCompleteListener(listener)
    }

    init {
        sounds = ArrayList()
        soundBuilder = SoundPool.Builder()
        assets = context.assets
        // With a single stream, only one sound plays at a time.
        soundBuilder.setMaxStreams(1)
        val attrBuilder = AudioAttributes.Builder()
        attrBuilder.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        soundBuilder.setAudioAttributes(attrBuilder.build())

        soundPool = soundBuilder.build()
    }

    companion object
}
