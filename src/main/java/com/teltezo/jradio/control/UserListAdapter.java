/*
 * Supplies rows for a user list in one of two modes fixed at construction by the "tag" extra of
 * UserListActivity's static intent. With tag 1 each row shows rank, nickname, score, title and
 * avatar; otherwise score, its label and rank are hidden, and online status sets the text color
 * and whether the avatar loads in color or gray. Rows reuse views through a holder stored in the
 * view tag, and setUserList appends pages to the backing list.
 */
package com.teltezo.jradio.control;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.jradio.R;
import com.teltezo.jradio.activity.UserListActivity;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.model.JRadioCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户列表适配器
 */
public class UserListAdapter extends BaseAdapter {
    private List<RspUserProfile> mUsers ;
    private LayoutInflater mInflater;

    /**
     * True only when the intent's "tag" extra is 1; any other value, including a missing extra
     * (default 0), selects the online-status mode.
     */
    private boolean flag=true;
    private Intent intent;

    public UserListAdapter(LayoutInflater inflater) {
        mUsers = new ArrayList<RspUserProfile>();

        mInflater = inflater;
        intent = UserListActivity.intent;
        if(intent.getIntExtra("tag", 0)==1)
            flag=true;
        else
            flag=false;
    }

    /**
     * 设置用户列表
     * @param users null则清空
     */
    public void setUserList(List<RspUserProfile> users) {
        // Adds to the current list instead of replacing it, so pages accumulate; only null empties
        // it.
        if (users != null)
            mUsers.addAll(users);
        else
            mUsers.clear();
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the user's uid as the row ID.
        return mUsers.get(position).uid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Views are inflated and looked up only once, then reused through the holder kept as the
        // view tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.user_list_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder();
            holder.txtRank = (TextView)view.findViewById(R.id.user_list_item_txt_rank);
            holder.imgAvatar = (ImageView)view.findViewById(R.id.user_list_item_img_avatar);
            holder.txtNickname= (TextView) view.findViewById(R.id.user_list_item_txt_nickname);
            holder.txtScore= (TextView) view.findViewById(R.id.user_list_item_txt_score);
            holder.txtTitle = (TextView)view.findViewById(R.id.user_list_item_txt_titlename);
            holder.txtJifen = (TextView)view.findViewById(R.id.user_list_item_txt_jifen);
            view.setTag(holder);
        }
        ItemViewHolder holder = (ItemViewHolder)view.getTag();
        RspUserProfile usr = mUsers.get(position);
        // Resets to the anonymous image first so a recycled row does not show the previous user's
        // avatar while the lazy load is pending.
        holder.imgAvatar.setImageResource(R.drawable.avatar_anonymous);
        if(flag) {
            holder.txtRank.setText("" + usr.rank);
            holder.txtNickname.setText(usr.nickname);
            holder.txtScore.setText("" + usr.score);
            holder.txtTitle.setText(usr.title);
            JRadioCenter.instance().setImageLazily(holder.imgAvatar,"http://127.0.0.1/tvstm/img/user/avatar/"+usr.uid+".png");
        }
        else {
            // These hides are never undone, which stays consistent because the mode is fixed for
            // the adapter's life.
            holder.txtScore.setVisibility(View.GONE);
            holder.txtJifen.setVisibility(View.GONE);
            holder.txtRank.setText("" + usr.rank);
            holder.txtNickname.setText(usr.nickname);
            holder.txtScore.setText("" + usr.score);
            holder.txtTitle.setText(usr.title);
            // Both colors are set on every bind, so a recycled row never keeps the color of the
            // previous user.
            if (usr.is_online == false) {
                holder.txtRank.setTextColor(Color.parseColor("#a9a9a9"));
                holder.txtNickname.setTextColor(Color.parseColor("#a9a9a9"));
                holder.txtScore.setTextColor(Color.parseColor("#a9a9a9"));
            }
            else {
                holder.txtRank.setTextColor(Color.parseColor("#fffffb"));
                holder.txtNickname.setTextColor(Color.parseColor("#fffffb"));
                holder.txtScore.setTextColor(Color.parseColor("#fffffb"));
            }

            holder.txtRank.setVisibility(View.GONE);
            // Online users get the normal avatar; offline users get a gray version.
            if (usr.is_online == true)
                JRadioCenter.instance().setImageLazily(holder.imgAvatar,"http://127.0.0.1/tvstm/img/user/avatar/"+usr.uid+".png");
            else
                JRadioCenter.instance().setImageLazilyGray(holder.imgAvatar,"http://127.0.0.1/tvstm/img/user/avatar/"+usr.uid+".png",false);
        }

        return view;
    }


    private class ItemViewHolder {
        public TextView txtRank;
        public TextView txtTitle;
        public ImageView imgAvatar;
        public TextView txtNickname;
        public TextView txtJifen;
        public TextView txtScore;
    };
}
