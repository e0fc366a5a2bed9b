/*
 * Runs the agent-to-ELM controller when a broadcast with the AGENT_TO_ELM action arrives, but only
 * if the STATUS preference is set.
 */
package com.telravio.directcontrol.agenttoelm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prefs.PrefUtils;

import app.elm.AgentToElmController;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

public class AgentToELMAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AgentToELMAlarmReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.info(TAG, "onReceive-begin");
		/* Get Alarm action */
		String action = intent.getAction();
		if (StringUtils.equals(action, "com.telravio.directcontrol.action.AGENT_TO_ELM")){
			String status = PrefUtils.getString("STATUS","");
			LogUtil.debug(TAG,"status: " + status);
			// An absent or empty STATUS (default "") returns early, so the end log line is skipped
			// as well; any other action skips execution but still logs the end.
			if ("".equals(status)) {
				return;
			}
			/* Execute agent to elm logic */
			AgentToElmController.getInstance().execute();
		}

		LogUtil.info(TAG, "onReceive-end action: " + action);
	}
}
