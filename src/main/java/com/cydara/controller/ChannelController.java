package com.cydara.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.CacheData;
import com.cydara.model.DataManager;
import com.cydara.model.bean.ChannelTab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class ChannelController extends Controller<ChannelController.ChannelListener>
{

	// 频道索引
	private int channelIndex;
	// Tab指针
	private int tabIndex = 1;
	// 回看的索引
	private int programIndex;
	// 回看的日期索引
	private int dayIndex;
	// 保存焦点的id
	private int focusId;
	private Context context;
	private static ChannelController instance;

	public interface ChannelListener
	{
		public void onFocusStateChange(final int focusViewid);

		public void doChannelChangeImp(JSONObject channelInfo, boolean show);

		public void doPlaybackImp(final JSONArray playlist,
				final String channelInfo, final Date startDate);
	}

	private ChannelController(Context context)
	{
		this.context = context;
	}

	public static synchronized ChannelController getInstance(Context context)
	{
		if (instance == null)
			instance = new ChannelController(context);
		return instance;
	}

	public void setFocusId(int focusId)
	{
		Log.d("ChannelController", "setFocusID:" + focusId);
		int oldFocusId = this.focusId;
		this.focusId = focusId;
		if (oldFocusId != focusId)
			notifyFocusChange(this.focusId);
	}

	public int getFocusId()
	{
		return focusId;
	}

	public int getTabIndex()
	{
		return tabIndex;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public int getProgramIndex()
	{
		return programIndex;
	}

	public void setProgramIndex(int programIndex)
	{
		this.programIndex = programIndex;
	}

	public int getDayIndex()
	{
		return dayIndex;
	}

	public void setDayIndex(int dayIndex)
	{
		this.dayIndex = dayIndex;
	}

	public void saveSelection(int tabIndex, int selectIndex)
	{
		this.tabIndex = tabIndex;
		this.channelIndex = selectIndex;
		SharedPreferences sharedPreferencessave = context
				.getSharedPreferences("SeldanixLiveSave",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editer = sharedPreferencessave.edit();
		editer.putInt("SaveTab", tabIndex);
		editer.putInt("SaveChannel", selectIndex);
		editer.apply();
	}

	public void playChannel(int tabNum, int channelNum, boolean showBar)
	{
		Log.d("ChannelController", "tabNum:" + tabNum + " channelNum:"
				+ channelNum);
		DataManager mDataManager = DataManager.getInstance(context);
		try
		{
			ChannelTab data = mDataManager.getChannelManager()
					.getTabs().get(tabNum);
			JSONObject channel = data.getChannelList().getChannel(channelNum);
			saveSelection(tabNum, channelNum);
			setProgramIndex(-1);
			setDayIndex(-1);
			notifyChannelChange(channel, showBar);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void playProgramByCode(String code, int xIndex, int yIndex)
	{
		ArrayList<ChannelTab> arrayList;
		int tabIndex = -1;
		int channelIndex = -1;
		try
		{
			arrayList = DataManager.getInstance(this.context).getChannelManager()
					.getTabs();
			search:
			for (int i = 0; i < arrayList.size(); i++)
			{
				ChannelTab data = arrayList.get(i);
				for (int j = 0; j < data.getChannelCount(); j++)
				{
					JSONObject channel = data.getChannelList().getChannel(j);
					if (code.equals(channel.getString("code")))
					{
						channelIndex = j;
						tabIndex = i;
						break search;
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (tabIndex != -1 && channelIndex != -1)
		{
			playPlayback(tabIndex, channelIndex, xIndex, yIndex);
		} else
		{
			playChannel(1, 0, true);
		}
	}

	public void playPlayback(int tabNum, int channelNum, int programIndex,
			int dayIndex)
	{
		DataManager mDataManager = DataManager.getInstance(context);
		try
		{
			ChannelTab data = mDataManager.getChannelManager()
					.getTabs().get(tabNum);
			JSONObject channel = data.getChannelList().getChannel(channelNum);
			JSONArray playlist = channel.getJSONArray("playList");
			JSONArray program = mDataManager.getEpgManager().getEpg(
					channel.getString("code"));
			JSONArray dayArray = program.getJSONObject(dayIndex)
					.getJSONArray("Data");
			String dayProgram = program.getJSONObject(dayIndex).getString(
					"Day");
			String programTime = dayArray.getJSONObject(programIndex)
					.getString("time");

			String programName = dayArray.getJSONObject(programIndex)
					.getString("title");
			String nextProgramTime;
			if (programIndex < dayArray.size() - 1)
			{
				nextProgramTime = dayArray.getJSONObject(programIndex + 1)
						.getString("time");
			} else
			{
				nextProgramTime = "00:00";
			}
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm")
					.parse(dayProgram + " " + programTime);
			Date date2 = (nextProgramTime.equals("00:00")) ? new Date(
					date.getTime() + 24 * 60 * 60 * 1000) : new SimpleDateFormat(
					"yyyy-MM-dd HH:mm")
					.parse(dayProgram + " " + nextProgramTime);
			if (nextProgramTime.equals("00:00"))
			{
				// the last program of the day ends at midnight
				date2.setHours(0);
				date2.setMinutes(0);
			}
			// only a program that has already ended can be played back
			if (date2.getTime() <= SeldanixLetvTime.getInstance().getCurrentTimeMillis())
			{
				JSONArray playbackList = new JSONArray();
				setProgramIndex(programIndex);
				setDayIndex(dayIndex);
				for (int i = 0; i < playlist.size(); i++)
				{
					if (playlist.getJSONObject(i).containsKey("review"))
					{
						JSONObject sourceObj = playlist.getJSONObject(i);
						if (sourceObj.getString("review").equals("1"))
						{
							JSONObject playbackSource = buildPlaybackSource(
									sourceObj, date, date2, programTime,
									nextProgramTime);
							if (playbackSource != null)
							{
								playbackList.add(playbackSource);
							}
						}
					}
				}
				saveSelection(tabNum, channelNum);
				notifyPlayback(playbackList, programName, date);
			} else
			{
				saveSelection(tabNum, channelNum);
				playCurrent();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			playCurrent();
		}
	}

	/**
	 * Builds a playback source for the given time range, or returns null if
	 * the source cannot be converted.
	 */
	private JSONObject buildPlaybackSource(JSONObject sourceObj, Date date,
			Date date2, String programTime, String nextProgramTime)
	{
		JSONObject playbackSource = new JSONObject();
		try
		{
			playbackSource.put("source",
					sourceObj.getString("source"));
			playbackSource.put("type", sourceObj.get("type"));
			playbackSource.put("isLookBack", true);
			if (sourceObj.containsKey("frame"))
			{
				playbackSource.put("frame", "");
			}
			if (sourceObj.containsKey("packaged"))
			{
				playbackSource.put("packaged", 0);
			}
			if (sourceObj.containsKey("timeout"))
			{
				playbackSource.put("timeout",
						sourceObj.get("timeout"));
			}
			String playUrl = sourceObj
					.getString("playUrl");
			String type = sourceObj.getString("type");
			if (type.contains("cntv")) {
				playUrl = playUrl.replace("cntv", "cctv");
			}
			if (playUrl.endsWith("/")) {
				playUrl = playUrl.substring(0,
						playUrl.length() - 1);
			}
			StringBuilder playUrlBuilder = new StringBuilder(
					playUrl);
			long st = date.getTime() / 1000;
			long et = date2.getTime() / 1000;
			Set<String> keys = Uri.parse(playUrl)
					.getQueryParameterNames();
			String sttag = "&st=";
			if (keys.size() == 0) {
				sttag = "?st=";
			}
			playUrlBuilder.append(sttag).append(st)
					.append("&et=").append(et);
			playbackSource.put("playUrl",
					playUrlBuilder.toString());
		} catch (Exception e)
		{
			e.printStackTrace();
			playbackSource = null;
		}
		return playbackSource;
	}

	public void setFirstChannel(Intent intent)
	{
		int tabNum = 1;
		int channelNum = 0;
		DataManager mDataManager = DataManager.getInstance(context);
		ArrayList<ChannelTab> datas = mDataManager.getChannelManager().getTabs();
		String code = intent.getStringExtra("code");
		SharedPreferences sharedPreferencesload = context
				.getSharedPreferences("SeldanixLiveSave",
						Context.MODE_PRIVATE);
		boolean firstIn = !sharedPreferencesload.contains("SaveTab");
		if (!firstIn && code == null)
		{
			code = mDataManager.getChannelManager().getStartChannelCode();
			if (code != null)
			{
				int times = mDataManager.getChannelManager().getStartChannelTimes();
				int now_times = CacheData.getInstance().getTodayStartTimes();
				Log.d("ChannelController", "times:" + times);
				Log.d("ChannelController", "todayTimes:" + now_times);
				if (times != 0 && now_times >= times)
				{
					code = null;
				} else
				{
					CacheData.getInstance().setTodayStartTimes(now_times + 1);
				}
			}
		}
		Log.d("ChannelController", "setFirstChannel() code=" + code);
		try
		{
			if (code == null)
			{
				int tab = sharedPreferencesload.getInt("SaveTab", 1);
				int channel = sharedPreferencesload.getInt("SaveChannel", 0);
				if (tab <= datas.size() - 1)
				{
					tabNum = tab;
					if (channel > (datas.get(tab).getChannelList().getChannelCount()) - 1)
					{
						channelNum = 0;
						tabNum = 1;
					} else
					{
						channelNum = channel;
					}
				}
			} else
			{
				if (intent.hasExtra("programIndex"))
				{
					playProgramByCode(code,
							intent.getIntExtra("programIndex", 0),
							intent.getIntExtra("dateIndex", 0));
					return;
				}
				if (playByCode(code))
				{
					return;
				}
			}
			playChannel(tabNum, channelNum, false);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void playCurrent()
	{
		try
		{
			playChannel(getTabIndex(), getChannelIndex(), false);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public boolean playByChid(String id)
	{
		try
		{
			int channelIndex;
			ArrayList<ChannelTab> arrayList = DataManager.getInstance(context)
					.getChannelManager().getTabs();
			for (int i = 0; i < arrayList.size(); i++)
			{
				ChannelTab data = arrayList.get(i);
				for (int j = 0; j < data.getChannelCount(); j++)
				{
					JSONObject channel = data.getChannelList().getChannel(j);
					if (Integer.parseInt(channel.getString("chid")) == Integer
							.parseInt(id))
					{
						channelIndex = j;
						playChannel(i, channelIndex, true);
						return true;
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean playByCode(String code)
	{
		int channelIndex;
		try
		{
			ArrayList<ChannelTab> arrayList = DataManager.getInstance(context)
					.getChannelManager().getTabs();
			for (int i = 0; i < arrayList.size(); i++)
			{
				ChannelTab data = arrayList.get(i);
				for (int j = 0; j < data.getChannelCount(); j++)
				{
					JSONObject channel = data.getChannelList().getChannel(j);
					if (code.equals(channel.getString("code")))
					{
						channelIndex = j;
						playChannel(i, channelIndex, true);
						return true;
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 播放下一个频道
	 */
	public void playNext(boolean showBar)
	{
		ArrayList<ChannelTab> list = DataManager.getInstance(context).getChannelManager()
				.getTabs();
		ChannelTab mCurrentChannelTab = list.get(getTabIndex());
		if (getChannelIndex() >= mCurrentChannelTab.getChannelCount() - 1)
		{
			do
			{
				tabIndex++;
				if (tabIndex >= list.size()) tabIndex = 0;
			} while (list.get(tabIndex).getChannelCount() <= 0);
			playChannel(tabIndex, 0, showBar);
		} else
		{
			playChannel(getTabIndex(), getChannelIndex() + 1, showBar);
		}
	}

	/**
	 * 播放上一个频道
	 */
	public void playPrevious(boolean showBar)
	{
		ArrayList<ChannelTab> list = DataManager.getInstance(context).getChannelManager()
				.getTabs();
		ChannelTab mCurrentChannelTab = list.get(getTabIndex());
		if (getChannelIndex() == 0)
		{
			do
			{
				tabIndex--;
				if (tabIndex < 0) tabIndex = list.size() - 1;
				mCurrentChannelTab = list.get(tabIndex);
				if (mCurrentChannelTab.getChannelCount() > 0)
				{
					playChannel(tabIndex, mCurrentChannelTab.getChannelCount() - 1,
							showBar);
					break;
				}
			} while (mCurrentChannelTab.getChannelCount() <= 0);
		} else
		{
			playChannel(getTabIndex(), getChannelIndex() - 1, showBar);
		}
	}

	/**
	 * 下一个节目
	 */
	public void playNextPlayback()
	{
		if (getDayIndex() == -1 || getProgramIndex() == -1) return;
		DataManager mDataManager = DataManager.getInstance(context);
		JSONObject channel = mDataManager.getChannelManager().getChannel(
				getTabIndex(), getChannelIndex());
		JSONArray epgArray = mDataManager.getEpgManager().getEpg(
				channel.getString("code"));
		JSONArray array = epgArray.getJSONObject(getDayIndex())
				.getJSONArray("Data");
		int xIndex = 0;
		int yIndex;
		if (array.size() - 1 == getProgramIndex())
		{
			xIndex = 0;
			yIndex = getDayIndex() + 1;
		} else
		{
			xIndex = getProgramIndex() + 1;
			yIndex = getDayIndex();
		}
		playPlayback(getTabIndex(), getChannelIndex(), xIndex, yIndex);
	}

	public JSONObject getCurrentChannel()
	{
		DataManager mDataManager = DataManager.getInstance(context);
		return mDataManager.getChannelManager().getChannel(tabIndex,
				channelIndex);
	}

	// ===============================
	private void notifyFocusChange(final int focusViewid)
	{
		for (ChannelListener l : listeners)
			l.onFocusStateChange(focusViewid);
	}

	private void notifyChannelChange(JSONObject channelInfo, boolean show)
	{
		for (ChannelListener l : listeners)
			l.doChannelChangeImp(channelInfo, show);
	}

	private void notifyPlayback(final JSONArray playlist, final String info,
			final Date startDate)
	{
		for (ChannelListener l : listeners)
			l.doPlaybackImp(playlist, info, startDate);
	}

}
