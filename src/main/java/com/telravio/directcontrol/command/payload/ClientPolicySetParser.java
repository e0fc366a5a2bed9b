/*
 * Turns a client profile into a PolicyCollection. Each dictionary in the profile content is one
 * payload. Its common keys are read and then stripped, and each remaining top-level key becomes
 * one Policy tagged with the profile id and the payload id.
 */
package com.telravio.directcontrol.command.payload;

import app.policy2.Policy;
import app.policy2.PolicyCollection;

import app.log.LogUtil;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPolicySetParser extends ClientProfileParser {
    PolicyCollection mPolicySet;
    static final String TAG = "ClientPolicySetParser";

    public ClientPolicySetParser(final String version) {
        super();
        // The collection starts empty, so a profile with no content leaves it empty.
        this.mPolicySet = new PolicyCollection(version, new HashMap<String, Policy>());
    }

    public PolicyCollection getPolicySet() {
        return mPolicySet;
    }

    @Override
    public ClientPolicySetParser parse(NSDictionary data) {
        super.parse(data);
        if (this.content != null) {
            for (NSObject plistObject : this.content) {
                if (plistObject instanceof NSDictionary) {
                    NSDictionary object = (NSDictionary) plistObject;
                    //get the common key first
                    CommonParser commonParser = new CommonParser().parse(object);
                    // This strips the dictionary held in this.content itself, so later reads of
                    // getContent see the stripped payload.
                    commonParser.removeCommonKey(object);
                    String json = PListUtils.toJSONPropertyList(object);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        Iterator<String> itor = jsonObject.keys();
                        while (itor.hasNext()) {
                            String key = itor.next();
                            // Example: a payload {id:"p1", type:"t", camera:false} gives one
                            // Policy with the profile id, "p1", "camera" and false. A JSON error
                            // skips only the rest of that payload.
                            mPolicySet.addPolicy(new Policy(this.id, commonParser.id, key, jsonObject.opt(key)));
                        }
                    } catch (JSONException e) {
                        LogUtil.error(TAG, "parse " + e);
                    }
                }
            }
        }
        return this;
    }
}
