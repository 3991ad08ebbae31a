/*
 * Sends game events from Unity or Android code to one shared Amp instance and asks it to pick a
 * game speed. InitScaleInference must run first to create that instance, which the observe and
 * decide methods then use. The typed methods build a property map and call observe, and
 * ObserveNewGameStart then starts a new Amp session. Observation instead takes a JSON string, so
 * callers can send any event key.
 */
package com.welvolia.scaleinference;

import amp.core.Amp;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmpAIManager {
	
	private static final String TAG = "Welvolia AMP AI Manager";
	
	/**
	 * Makes only the first InitScaleInference call build an Amp; later calls are ignored, even if
	 * they pass a different key.
	 */
	private static boolean isAlreadyInit = false;
		
	/**
	 * Null until InitScaleInference has run.
	 */
	private static Amp mAmp;
	
	/**
	 * Bridge for Unity calls, which pass no Activity, so the player's current activity is used.
	 */
	public static void UnityInitScaleInference(String key)
	{
		InitScaleInference(UnityPlayer.currentActivity, key);
	}
	
	public static void InitScaleInference(Activity activity, String key)
	{
		ShowLog("InitScaleInference:" + key);
		if(!isAlreadyInit)
		{
			ShowLog("InitScaleInference Begin:" + key);
			isAlreadyInit = true;
			
			mAmp = new Amp(activity.getApplication(), key, null, 86400000L, null);
		}
	}

	public static void UserRetention(int day)
	{
		Map<String, Object> props = new HashMap<String, Object>();
		// The day is sent as a string, unlike the numeric properties of the other events.
		props.put("day", String.valueOf(day));
		mAmp.observe("user_retension", props);
	}
	
	/** 1.   ObserveNewGameStart
	 * Key “new_game_start”
	 * properties:
	 *     “session” : session hiện tại (vd 1, 2 , 3 ...)
	 *     “count_play”: count play hiện tại (vd 1, 2, 3 ...) 
	 *     “score”: score người chơi
	 */
	public static void ObserveNewGameStart(float score, int setting,int currentSession, int countPlay)
	{
		ShowLog("[AmpAIManager : ]  Observer new game start  ");
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("session", currentSession);
		props.put("count_play", countPlay);
		props.put("score", score);
		mAmp.observe("new_game_start", props);
		
		// Bắt đầu session mới.
		mAmp.startNewSession();
	}
	
	/** 2. ObserveLastScoreUserPercent
	 * Key “last_score_user_percent” 
	 * properties:
	 *     “Score”: score người chơi
	 *     “speed”: tốc độ hiện tại
	 *     “session” : session hiện tại (vd 1, 2 , 3 ...) 
	 *     “count_play”: count play hiện tại (vd 1, 2, 3 ...) 
	 */
	public static void ObserveLastScoreUserPercent(float score, int setting,int currentSession, int countPlay)
	{
		Map<String, Object> props = new HashMap<String, Object>();
		// This key is "Score" with a capital S, unlike "score" in ObserveNewGameStart.
		props.put("Score", score);
		props.put("speed", setting);
		props.put("session", currentSession);
		props.put("count_play", countPlay);
		mAmp.observe("last_score_user_percent", props);
	}
	
	/** 3. Decide
	 * key “SpeedOfGame”
	 * properties :
	 *     “speed”: array các giá trị có thể chọn [80, 60, 100, 130]
	 */
	public static int DecideGetSpeed()
	{
		Map<String, Object> props = new HashMap<String, Object>();
		List<Integer> settings = Arrays.asList(80,60,100,130);
		props.put("speed", settings);
		// Amp picks from the candidate speeds, and the "speed" entry of the result map is cast to
		// Integer and returned.
		Map results = mAmp.decide("SpeedOfGame", props);
		return (Integer)results.get("speed");
	}

	public static void FinishGame(float score, int setting,int currentSession, int countPlay)
	{
		ShowLog("Finish game:" + score);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("Score", score);
		props.put("speed", setting);
		props.put("session", currentSession);
		props.put("count_play", countPlay);
		mAmp.observe("finish_game", props);
	}
		
	/**
	 * Accepts JSON such as {"key":"level_up","properties":{"stage":"3"}}, which Gson maps onto
	 * ObservationInfo, so property values stay strings.
	 */
	public static void  Observation( String observationInfo)
	{		
		try {
			
			AmpAIManager.ShowLog("New game will start:" +observationInfo );
			Gson gson = new Gson();
			ObservationInfo obj = gson.fromJson(observationInfo, ObservationInfo.class);
			
			
			Map<String, Object> amp_props = new HashMap<String, Object>();
			// Gson returns null for empty input, and the properties field is null when the JSON
			// sets it to null.
			if(obj != null && obj.properties != null)
			{
				for(Map.Entry<String, String> kv : obj.properties.entrySet())
				{
					amp_props.put(kv.getKey(), kv.getValue());
				}
			}
			
			// An event with a missing or empty key is dropped, so its properties are never sent.
			if(obj != null && obj.key != null && obj.key.length() > 0)
			{
				mAmp.observe(obj.key, amp_props);
				AmpAIManager.ShowLog("Observation Call to AMP AI:" + obj.key );
			}

		} 
		catch (Exception e)
		{
			// Malformed JSON and failures inside observe are only logged, so the caller never sees
			// an exception.
			AmpAIManager.ShowLog("Observation exception:" + e.getMessage());	
	     }
		
	}
	

	
	public static void ShowLog(String content)
	{
		Log.d(TAG, content);
	}
}
