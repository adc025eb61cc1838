/*
 * RecyclerView adapter that lists client sessions, one row each with user, address, connection
 * time and connection count. The session list is held by reference and can be swapped through
 * setSessions. onCreateViewHolder inflates a row and caches its four text views in a holder, and
 * onBindViewHolder fills them from the session at that position.
 */
package app.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ftp.model.SessionEvent;

import java.util.List;

import net.garnovan.android.ftpserver.tv.R;

/**
 * List of the active client sessions: user, client address, time of connection and number of
 * open connections.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Not final so setSessions can swap it; the adapter reads it directly on every count and bind.
     */
    private List<SessionEvent> sessions;

    public SessionAdapter(Context context, List<SessionEvent> sessions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.sessions = sessions;
    }

    /**
     * Replaces the shown sessions; the caller then notifies the change.
     */
    public void setSessions(List<SessionEvent> sessions) {
        // Only the reference changes; rows already on screen keep their old text until the adapter
        // is notified.
        this.sessions = sessions;
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row to parent itself.
        View rootView = inflater.inflate(R.layout.adapter_active_session, parent, false);
        return new SessionViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position) {
        SessionEvent session = sessions.get(position);
        holder.userView.setText(session.getAccount().getUsername());
        holder.addressView.setText(session.getIpAddress());
        // The connection time is passed to DateUtils as epoch milliseconds and shown with both
        // date and time in the device's locale format.
        holder.connectedAtView.setText(DateUtils.formatDateTime(context, session.getConnectedAt().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        // The count fills the placeholder of a string resource, so the wording around it comes
        // from the resources.
        holder.connectionsView.setText(context.getString(R.string.session_connection_count, session.getConnectionCount()));
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    /**
     * Looks up the four text views once per row, so binding only sets text and never searches the
     * view tree.
     */
    static class SessionViewHolder extends RecyclerView.ViewHolder {
        TextView userView;
        TextView addressView;
        TextView connectedAtView;
        TextView connectionsView;

        SessionViewHolder(View rootView) {
            super(rootView);
            userView = rootView.findViewById(R.id.session_tv_user);
            addressView = rootView.findViewById(R.id.session_tv_address);
            connectedAtView = rootView.findViewById(R.id.session_tv_connected_at);
            connectionsView = rootView.findViewById(R.id.session_tv_connections);
        }
    }
}
