package fi.dormeza.vowifi.application.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import enginestub.Network;
import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.RcsUseragentSettings;
import fi.dormeza.vowifi.application.AppTestSupport;

import ir.mci.vowifi.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The conversation list and the chat, from the app's start with a registered useragent: the list
 * is opened from its own launcher entry once the app has registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends AppTestSupport {
    /**
     * Two different remote numbers, so that messages from each land in their own one-to-one
     * conversation.
     */
    private static final String ALICE = "+358409999991";
    private static final String BOB = "+358409999992";

    /**
     * Set only by openList, or by registerThroughChain alone in one test. rowText and openChat
     * read rows, so they need openList to have run first.
     */
    private RcsUseragent ua;
    private Activity list;
    private ListView rows;

    /** After the app's setup, taps the launcher entry labelled with the messaging label. */
    private void openList() throws Exception {
        ua = registerThroughChain();
        PackageManager pm = app.getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Searches the launcher activities of the app's own package for the one labelled with the
        // messaging label. If none matches, findFirst().get() throws and the test fails at this
        // point.
        String entry = pm.queryIntentActivities(launch, 0).stream().filter(e -> e.loadLabel(pm).toString()
                .equals(app.getString(R.string.msg_messaging_label))).findFirst().get().activityInfo.name;
        // The class is loaded by name, and asSubclass rejects anything that is not an Activity.
        // setup runs the activity through create, start and resume, so its views exist before rows
        // is looked up.
        list = Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class), launch.setClassName(app, entry))
                .setup().get();
        rows = list.findViewById(R.id.id_logs_list_view);
    }

    private String rowText(int row, int id) {
        // The row number is a child index of the ListView, so it counts only rows that have a view
        // on screen. It matches the adapter position only while the list is scrolled to the top.
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps a row of the list and opens the chat the app asks for. */
    private RecyclerView openChat(int row) {
        // A click on the inner item view, not on the row itself, is what makes the app start the
        // chat.
        rows.getChildAt(row).findViewById(R.id.logs_list_item).performClick();
        // Takes the chat intent that Robolectric recorded, so the chat opens exactly as the app
        // asked for it.
        Intent chat = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, chat).setup().get().findViewById(R.id.chat_message_list);
    }

    /** Long-presses a view and picks the item of the context menu the app shows. */
    private static void pick(View view, int itemId) throws InterruptedException {
        view.performLongClick();
        // The long press shows the context menu as an AlertDialog, so the most recent dialog is
        // taken as that menu.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every entry whose id matches is clicked. If no entry matches, nothing is clicked and no
        // error is raised, so only the waits that follow notice the mistake.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        waitFor(() -> true);
    }

    private static View wrapper(RecyclerView chat, int row) {
        return chat.getChildAt(row).findViewById(R.id.chat_message_row_wrapper);
    }

    private static boolean statusIs(RecyclerView chat, int row, int drawable) {
        ImageView status = chat.getChildAt(row).findViewById(R.id.chat_message_status_image_view);
        // Matches the status icon by the resource id its drawable was created from, not by
        // comparing pixels.
        return shadowOf(status.getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void incomingMessageAddsAnUnreadRowAndOpeningItReadsIt() throws Exception {
        openList();
        Network.receiveMessage(ua, ALICE, "Hello");
        // The row appears later than the event, so the test waits for it instead of asserting at
        // once.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(ALICE, rowText(0, R.id.conversation_name_text).trim());
        // The preview puts the sender's number in front of the text. For ALICE sending "Hello", it
        // reads "+358409999991: Hello".
        assertEquals(ALICE + ": Hello", rowText(0, R.id.conversation_message_text));
        assertEquals("1", rowText(0, R.id.unread_msg_counter_text));

        RecyclerView chat = openChat(0);
        waitFor(() -> chat.getChildCount() == 1);
        assertEquals("Hello", ((TextView) chat.getChildAt(0).findViewById(R.id.chat_message_incoming_text_view)).getText().toString());
        // Opening the chat marks the conversation as read, and the list then hides the counter
        // instead of showing 0.
        waitFor(() -> rows.getChildAt(0).findViewById(R.id.unread_msg_counter_text).getVisibility() == View.GONE);
    }

    @Test
    public void logFollowsWithoutListenersAConversationListenerMayLeaveAndAReceivedMessageIsNotOwn() throws Exception {
        // No list is opened here, so no view listens to the log dataset. The count can come only
        // from the log keeping up by itself.
        ua = registerThroughChain();
        RcsLogDataset log = ua.mDatabase.getLogDataset();
        RcsConversation conversation = ua.mDatabase.getOneToOneConversation(ALICE);
        List<Integer> heard = new ArrayList<>();
        // This first listener removes itself while it is being notified. The second listener must
        // still hear that same update, or heard stays empty and the wait never ends.
        conversation.addListener(new RcsConversation.IRcsConversation() {
            @Override
            public void onConversationUpdate(int flags, String data) {
                conversation.removeListener(this);
            }
        });
        conversation.addListener((flags, data) -> heard.add(flags));
        Network.receiveMessage(ua, ALICE, "Hello");
        waitFor(() -> !heard.isEmpty());
        assertEquals(1, log.itemCount());
        RcsMessage received = log.item(0).getLastMessage();
        assertEquals(ALICE, received.getSender());
        // A message received from ALICE has her number as sender and is not marked as own.
        assertFalse(received.isOwn());
    }

    @Test
    public void rowsStayInStepWhenAConversationMovesToTheTopAndAnotherIsDeleted() throws Exception {
        openList();
        Network.receiveMessage(ua, ALICE, "One");
        Network.receiveMessage(ua, BOB, "Two");
        // BOB spoke last, so his conversation is at the top, at row 0.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals(BOB + ": Two", rowText(0, R.id.conversation_message_text));
        Network.receiveMessage(ua, ALICE, "Three");
        waitFor(() -> rowText(0, R.id.conversation_message_text).equals(ALICE + ": Three"));
        // ALICE has two unread messages, "One" and "Three". Her new message moves her to row 0 and
        // pushes BOB down to row 1.
        assertEquals("2", rowText(0, R.id.unread_msg_counter_text));
        assertEquals(BOB + ": Two", rowText(1, R.id.conversation_message_text));

        // Menu item 3 of a list row is the one that removes the conversation, as the wait for one
        // row shows. The surviving row must still show ALICE's own text, not text left over from
        // the removed row.
        pick(rows.getChildAt(1).findViewById(R.id.logs_list_item), 3);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(ALICE + ": Three", rowText(0, R.id.conversation_message_text));
    }

    @Test
    public void sentTextIsPendingThenSentThenDelivered() throws Exception {
        openList();
        Network.receiveMessage(ua, ALICE, "Hello");
        waitFor(() -> rows.getChildCount() == 1);
        RecyclerView chat = openChat(0);
        TextView input = chat.getRootView().findViewById(R.id.chat_message_input);
        input.setText("Hi there");
        // Text in the input is enough to send a typing notice. After sending, the input is cleared
        // and the notice stops.
        assertTrue(Network.typing(ua));
        chat.getRootView().findViewById(R.id.chat_send_button).performClick();
        // Runs the work that the send click queued on the main thread, so the cleared input and
        // the pending icon can be checked without waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", input.getText().toString());
        assertFalse(Network.typing(ua));
        // Row 0 holds the received "Hello", so the sent text is row 1.
        assertTrue(statusIs(chat, 1, R.drawable.ic_message_status_pending));

        waitFor(() -> statusIs(chat, 1, R.drawable.ic_message_status_sent));
        // Network.received lists what the far end got from this useragent. The text arrives once,
        // as "[Hi there]".
        assertEquals("[Hi there]", Network.received(ua, ALICE).toString());
        Network.report(ua, ALICE, false);
        waitFor(() -> statusIs(chat, 1, R.drawable.ic_message_status_delivered));
        // Once delivered, the list preview shows the own message with "Me" as the sender.
        assertEquals("Me: Hi there", rowText(0, R.id.conversation_message_text));
    }

    private void setMobileData(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // DetailedState and State both have CONNECTED and DISCONNECTED, so valueOf(state.name())
        // gives the detailed state matching the simple one.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }

    private void setConnected(boolean connected) throws InterruptedException {
        setMobileData(connected);
        // Both mobile data and Wi-Fi go up or down together, Wi-Fi at -60 dBm when up. The
        // broadcast then makes the app look at connectivity again.
        setWifi(connected, -60);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With connected false, the wait ends once the state is anything but REGISTERED. With
        // connected true, it ends only at REGISTERED.
        waitFor(() -> connected == (ua.getRegistrationState() == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED));
    }

    @Test
    public void failedMessageIsResentAndMessagesAreDeletedFromTheChat() throws Exception {
        openList();
        Network.receiveMessage(ua, ALICE, "Hello");
        waitFor(() -> rows.getChildCount() == 1);
        RecyclerView chat = openChat(0);
        // Going offline before the send makes the send fail, so the message shows the failed icon.
        setConnected(false);
        ((TextView) chat.getRootView().findViewById(R.id.chat_message_input)).setText("Are you there?");
        chat.getRootView().findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> chat.getChildCount() == 2 && statusIs(chat, 1, R.drawable.ic_message_status_failed));

        setConnected(true);
        // In a message's menu, item 3 resends. The far end then receives the text exactly once.
        pick(wrapper(chat, 1), 3);
        waitFor(() -> statusIs(chat, 1, R.drawable.ic_message_status_sent));
        assertEquals("[Are you there?]", Network.received(ua, ALICE).toString());

        // Menu item 2 of the incoming "Hello" deletes it, so only the outgoing message is left,
        // now as child 0.
        pick(wrapper(chat, 0), 2);
        waitFor(() -> chat.getChildCount() == 1);
        assertEquals("Are you there?", ((TextView) chat.getChildAt(0).findViewById(R.id.chat_message_outgoing_text_view)).getText().toString());
    }

    @Test
    public void acceptedFileIsDownloadedIntoTheDownloadDirectory() throws Exception {
        openList();
        byte[] content = new byte[3000];
        Network.receiveFile(ua, ALICE, "notes.txt", content, false);
        waitFor(() -> rows.getChildCount() == 1);
        RecyclerView chat = openChat(0);
        waitFor(() -> chat.getChildCount() == 1);
        TextView accept = chat.getChildAt(0).findViewById(R.id.chat_message_incoming_file_accept_button);
        // The accept button shows the file size through the download label. The test expects
        // "2.00" for 3000 bytes.
        assertEquals(app.getString(R.string.msg_message_download_kb, "2.00"), accept.getText().toString());
        accept.performClick();
        waitFor(() -> chat.getChildAt(0).findViewById(R.id.chat_message_incoming_file_accept_button).getVisibility() == View.GONE);
        // The file is expected in the directory held in useragent setting 2021, under the name it
        // was sent with.
        File downloaded = new File(ua.mSettings.getString(2021), "notes.txt");
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void voiceMessagePlaysPausesResumesAndStopsAtItsEnd() throws Exception {
        openList();
        Network.receiveFile(ua, ALICE, "voice.amr", new byte[100], true);
        waitFor(() -> rows.getChildCount() == 1);
        File voice = new File(ua.mSettings.getString(2021), "voice.amr");
        // Gives the shadow player this path's media, with a duration of 3000 ms and no preparation
        // delay, so playback of the voice file can start and run to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        RecyclerView chat = openChat(0);
        waitFor(() -> chat.getChildCount() == 1);
        // Successive taps on the same message play it, pause it, then resume it.
        wrapper(chat, 0).performClick();
        PlaybackController player = PlaybackController.getInstance(app);
        waitFor(player::isPlaying);
        wrapper(chat, 0).performClick();
        assertFalse(player.isPlaying());
        wrapper(chat, 0).performClick();
        assertTrue(player.isPlaying());
        // When the 3000 ms have played, the controller drops its player and every listener it
        // held.
        waitFor(() -> player.player == null);
        assertTrue(player.listeners.isEmpty());
    }

    @Test
    public void aRowReusedFromAGroupChatForAConversationWithoutMessagesHidesTheParticipants() throws Exception {
        openList();
        // A group conversation with a message shows its participants line in the row.
        ua.mDatabase.newGroupConversation(new String[] {ALICE, BOB}, "Team").sendMessage("Hi all");
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.conversation_participants_text).getVisibility());
        // Asking for ALICE's one-to-one conversation adds an empty one at the top. Row 0 is then
        // bound to it and must hide the participants line left over from the group row.
        ua.mDatabase.getOneToOneConversation(ALICE);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals(ALICE, rowText(0, R.id.conversation_name_text).trim());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.conversation_participants_text).getVisibility());
    }

    /** The list's fragment in a container, taken off and put back: its view is made again. */
    @Test
    public void theListMadeAgainForItsFragmentShowsEachConversationOnce() throws Exception {
        openList();
        FragmentManager fragments = list.getFragmentManager();
        LogsFragment logs = new LogsFragment();
        // Adds the fragment, detaches it and attaches it again, so its view and list are created a
        // second time.
        fragments.beginTransaction().add(android.R.id.content, logs).commitNow();
        fragments.beginTransaction().detach(logs).commitNow();
        fragments.beginTransaction().attach(logs).commitNow();
        ListView again = logs.getView().findViewById(R.id.id_logs_list_view);
        Network.receiveMessage(ua, ALICE, "One");
        Network.receiveMessage(ua, BOB, "Two");
        // The wait accepts two rows or more, so a duplicate from a second registration of the list
        // would show as a count above 2 and fail the next check.
        waitFor(() -> again.getAdapter().getCount() >= 2);
        assertEquals(2, again.getAdapter().getCount());
    }

    @Test
    public void tappingAnotherVoiceMessageWhileOneIsPausedPlaysTheTappedOne() throws Exception {
        openList();
        Network.receiveFile(ua, ALICE, "first.amr", new byte[100], true);
        Network.receiveFile(ua, ALICE, "second.amr", new byte[100], true);
        waitFor(() -> rows.getChildCount() == 1);
        String dir = ua.mSettings.getString(2021);
        for (String name : new String[] {"first.amr", "second.amr"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, name).getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        RecyclerView chat = openChat(0);
        waitFor(() -> chat.getChildCount() == 2);
        PlaybackController player = PlaybackController.getInstance(app);
        wrapper(chat, 0).performClick();
        waitFor(player::isPlaying);
        // Pauses the first message, then taps the second. The player must switch to the second
        // file instead of resuming the first.
        wrapper(chat, 0).performClick();
        wrapper(chat, 1).performClick();
        waitFor(player::isPlaying);
        assertEquals(DataSource.toDataSource(new File(dir, "second.amr").getPath()), shadowOf(player.player).getDataSource());
    }

    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank square image of the given side, encoded as PNG. Sides 8 and 16 let the test tell
        // the two pictures apart by width.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** The decodes of pictures are held, then finish late, the reused row's own one first. */
    @Test
    public void aPictureDecodedLateStaysOffARowReusedForAnotherPicture() throws Exception {
        openList();
        // Auto-accept downloads incoming files without a tap, so both pictures are ready to
        // decode.
        ua.mSettings.setValue(RcsUseragentSettings.RCS_SETTING_FT_AUTO_ACCEPT, 1);
        Network.receiveFile(ua, ALICE, "small.png", png(8), false);
        Network.receiveFile(ua, ALICE, "large.png", png(16), false);
        waitFor(() -> rows.getChildCount() == 1);
        List<Runnable> decodes = new ArrayList<>();
        // From here on, AsyncTask work is only collected in decodes and does not run until the
        // test runs it.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        RecyclerView chat = openChat(0);
        waitFor(() -> chat.getChildCount() == 2);
        RecyclerView.ViewHolder row = chat.findViewHolderForAdapterPosition(0);
        // Binds the holder of position 0 to item 1, as a recycled row would be. That holder then
        // has a decode pending for large.png besides the earlier one for small.png.
        chat.getAdapter().onBindViewHolder(row, 1);
        // Running the queue in reverse order makes the row's newest decode finish first and the
        // stale small.png decode finish last. The row must keep the 16-pixel picture anyway.
        Collections.reverse(decodes);
        decodes.forEach(Runnable::run);
        waitFor(() -> true);
        ImageView picture = row.itemView.findViewById(R.id.chat_message_incoming_ft_image);
        assertEquals(16, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }
}
