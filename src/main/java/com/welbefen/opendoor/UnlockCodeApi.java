/*
 * Parses the server's JSON reply into a LoadUnlockCodeRsp carrying the unlock codes from each data
 * element's encryptEstateHouse field. Malformed JSON, a missing key or a wrongly typed value makes
 * it return null. A false status or an empty data array returns the response as constructed, with
 * no codes set.
 */
package com.welbefen.opendoor;

import com.welbefen.opendoor.bean.LoadUnlockCodeRsp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *  返回值的解析，将返回的json字段进行解析
 *
 */

public class UnlockCodeApi implements ResponseParser {

    @Override
    public LoadUnlockCodeRsp parser(String response) {
        LoadUnlockCodeRsp localResponse = new LoadUnlockCodeRsp();
        try {
            JSONTokener rspParser = new JSONTokener(response);
            // 服务点返回
            JSONObject data = (JSONObject) rspParser.nextValue();
            if (data.getBoolean("status")) {
                JSONArray dataArray = data.getJSONArray("data");
                List<String> codes = new ArrayList<>();
                if (null != dataArray) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        String unlockCode = (String) ((JSONObject)  dataArray.get(i)).get("encryptEstateHouse");
                        codes.add(unlockCode);
                    }
                }
                // Fields are filled only when at least one code was read. For example, status true
                // with data [{"encryptEstateHouse":"A"},{"encryptEstateHouse":"B"}] gives codes
                // [A, B], the reply's msg and success true.
                if (codes.size() > 0) {
                    localResponse.msg = data.getString("msg");
                    localResponse.unLockCodes = codes;
                    localResponse.success = true;
                }
            }
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
            localResponse = null;
        }
        // 此处将处理好的data 返回
        return localResponse;
    }

}
