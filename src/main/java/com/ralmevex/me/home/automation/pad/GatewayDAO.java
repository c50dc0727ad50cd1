/*
 * Keeps the user's gateways as one JSON array in private SharedPreferences. Gson decodes the array
 * on each read and re-encodes the whole list on each write. Every position-based call reloads the
 * list, changes it and saves it back, so no in-memory copy is kept between calls.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GatewayDAO {

	private static final String KEY_MY_GATEWAYS = "myGateways";
	private Context mContext;

	public GatewayDAO(Context context) {
		this.mContext = context;
	}

	public List<GatewayDTO> getAll() {
		SharedPreferences sharePref = mContext.getSharedPreferences("",
				Context.MODE_PRIVATE);
		// A missing key falls back to an empty JSON array, so a fresh install yields an empty
		// list.
		String json = sharePref.getString(KEY_MY_GATEWAYS, "[]");
		// initial Gson
		Gson gson = new Gson();
		// hold JSON response
		Type listType = new TypeToken<List<GatewayDTO>>() {
		}.getType();
		List<GatewayDTO> listDtos = gson.fromJson(json, listType);
		return listDtos;
	}

	public void save(List<GatewayDTO> dtos) {
		SharedPreferences sharePref = mContext.getSharedPreferences("",
				Context.MODE_PRIVATE);
		sharePref.edit()
				.putString(KEY_MY_GATEWAYS, new Gson().toJson(dtos)).apply();
	}

	public void update(int position, GatewayDTO dto) {
		List<GatewayDTO> gatewayDTOs = getAll();
		// A position equal to the size appends: with 2 gateways, update(2, dto) adds a third and
		// update(1, dto) replaces the second.
		if (position == gatewayDTOs.size()) {
			gatewayDTOs.add(dto);
		} else {
			gatewayDTOs.set(position, dto);
		}
		save(gatewayDTOs);
	}

	public void remove(int position) {
		List<GatewayDTO> gatewayDTOs = getAll();
		gatewayDTOs.remove(position);
		save(gatewayDTOs);
	}

	public GatewayDTO getByPosition(int position) {
		List<GatewayDTO> gatewayDTOs = getAll();
		if (gatewayDTOs.size() == position) {
			return null;
		}
		return gatewayDTOs.get(position);
	}

	static public class GatewayDTO {
		public String uid;
		public String displayName;
		public String userName;
		public String password;
	}
}
