/*
 * Sends one GET for the user's prepaid cards, with caching disabled and the account token in the
 * query. When the request finishes, each card in the "List" array becomes a title and details row
 * in content_view, built by OrderLogisticsFragment.addPair. A missing or empty list gives a single
 * "no cards" row instead. A failed request shows the server's message in a toast.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.OrderLogisticsFragment;

/**
 * 我的储值卡 (dptuan://prepaidcardlist, opened after a prepaid-card deal is bought): the user's
 * prepaid cards from prepaidcardlistgn.bin, each with its number and balance.
 */
public class PrepaidCardListActivity extends BaseNovaActivity implements MApiRequestHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_list_layout);
		setTitle("我的储值卡");
		// CacheType.DISABLED makes each opening fetch the balances again instead of using a stored
		// copy.
		MApiRequest request = BasicMApiRequest.mapiGet("https://app.t.example/prepaidcardlistgn.bin?token=" + accountService().token(), CacheType.DISABLED);
		mapiService().exec(request, this);
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// A null array and an empty array are both treated as having no cards in the checks below.
		DPObject[] cards = ((DPObject) resp.result()).getArray("List");
		LinearLayout content = (LinearLayout) findViewById(R.id.content_view);
		if (cards == null || cards.length == 0)
			OrderLogisticsFragment.addPair(getLayoutInflater(), content, "您还没有储值卡", null);
		// The cards != null check keeps the loop from running on a missing list. A card with
		// CardNo 123 and Balance 50 shows "卡号 123  余额 ￥50".
		for (int i = 0; cards != null && i < cards.length; i++)
			OrderLogisticsFragment.addPair(getLayoutInflater(), content, cards[i].getString("Title"),
					"卡号 " + cards[i].getString("CardNo") + "  余额 ￥" + cards[i].getString("Balance"));
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// Shows the message text carried by the failed response.
		Toast.makeText(this, resp.message().content(), Toast.LENGTH_SHORT).show();
	}
}
