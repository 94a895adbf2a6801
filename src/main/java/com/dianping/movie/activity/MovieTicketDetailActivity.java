/*
 * One movie ticket order (the extra "movieticketorder", from the user's ticket list), shown as the
 * list's row shows it, with its ticket codes when the order carries them.
 */
package com.dianping.movie.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.movie.widget.MovieTicketItem;
import com.dianping.t.R;
import com.dianping.t.ui.activity.BaseNovaActivity;

public class MovieTicketDetailActivity extends BaseNovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_ticket_detail_activity);
        DPObject order = getIntent().getParcelableExtra("movieticketorder");
        if (order == null) {
            finish();
            return;
        }
        ((MovieTicketItem) findViewById(R.id.movie_ticket_item)).setMovieTicket(order);

        String[] codes = order.getStringArray("TicketCodeList");
        TextView codesView = (TextView) findViewById(R.id.ticket_codes);
        if (codes != null && codes.length > 0) {
            codesView.setText("取票码：" + TextUtils.join("  ", codes));
        } else {
            codesView.setVisibility(View.GONE);
        }
    }
}
