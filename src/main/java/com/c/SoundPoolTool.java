/*
 * Wraps a one-stream SoundPool that loads a single raw sound when constructed, plays it at half
 * volume on each play() call and frees it on release().
 */
package com.c;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.yiyi.R;

//音频类  
public class SoundPoolTool {
    private SoundPool soundPool;
    private Context mContext;
    
    public SoundPoolTool(Context context){
        mContext = context;
        initSoundPool();
    }
    
    //初始化SoundPool  
    public void initSoundPool() {
        
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
    
      
      //将音频资源添加到SoundPool对象中 
        soundPool.load(mContext, R.raw.egem, 1);
    }
    
    //播放音频  
    public void play(){
    	
        // Plays sound ID 1 at half volume on both channels, priority 0, no loop, normal rate; this
        // relies on the single load above having been given ID 1.
        soundPool.play(1, 0.5f, 0.5f, 0, 0, 1);
        
       }

    //释放SoundPool
    public void release(){
        soundPool.release();
    }
 }
