/*
 * Robolectric tests for the screen that lists the talks carrying one hashtag. They cover reaching
 * it from a tag span in a talk's title, paging at 20 rows, the row menu's share, report, copy and
 * block items, and a pull-to-refresh that lands while the next page is still loading. Each test
 * first creates accounts and talks through the base class's API and fake server helpers. It then
 * opens the screen and waits on the adapter count, because every load finishes asynchronously.
 */
package com.brarora.comment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.activity.HashTagTalkActivity;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.Talk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HashTagTalksTest extends AppTest {

    private HashTagTalkActivity open(String tag) {
        // setup() runs the activity through create, start, resume and visible before it is
        // returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HashTagTalkActivity.class).putExtra("HashTag", tag);
        return Robolectric.buildActivity(HashTagTalkActivity.class, intent).setup().get();
    }

    private static String title(RecyclerView rv, int row) {
        // A layout pass must come first: findViewHolderForAdapterPosition returns null for rows
        // that have not been laid out, and the cast chain would then throw NullPointerException.
        CommentsTest.layout(rv.getRootView());
        return ((TextView) rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvDescription)).getText().toString();
    }

    /** Opens the row's menu and picks the item at index. */
    private void pick(HashTagTalkActivity screen, RecyclerView rv, int row, int index) {
        // Lays the row out so its holder, and with it the menu icon, exists before the click.
        CommentsTest.layout(rv.getRootView());
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ivMenu).performClick();
        // The condition is already true, so this call only lets pending work run before the
        // fragment list is read.
        waitUntil(() -> true);
        // Takes the fragment at index 0, which assumes the menu is the only fragment. The wait at
        // the end of this helper, for an empty fragment list, is what makes that hold on the next
        // call.
        Fragment menu = screen.getSupportFragmentManager().getFragments().get(0);
        RecyclerView items = menu.getView().findViewById(R.id.list);
        // The menu's own list needs a measure and layout at a fixed 1080 by 1920 before its item
        // holders can be looked up.
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1080, 1920);
        // The tests below rely on this item order: 0 shares, 1 reports, 2 copies the link and 3
        // blocks the creator.
        items.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.text).performClick();
        // Waiting for the menu to close keeps the next pick from finding a stale fragment at index
        // 0.
        waitUntil(() -> screen.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void theTagsTalksShowAndPageOn() throws Exception {
        AuthResponse bob = signUp("@bob", "password1");
        logIn("@ann");
        // The untagged talk must never be listed. The 21 tagged talks are one more than the 20-row
        // first page, so the oldest, "Story 1", can only come on page two.
        CommentsTest.postTalk(bob, "Plain talk");
        Talk last = null;
        for (int i = 1; i <= 21; i++) last = CommentsTest.postTalk(bob, "Story " + i + " #news");

        // The tag in a talk's title opens the screen.
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommentActivity.class).putExtra("TalkID", last.getTalkId())).setup().get();
        // The title gets its clickable spans only once the talk has loaded.
        waitUntil(() -> comments.talk != null);
        TextView title = comments.findViewById(R.id.tvDescription);
        ((Spanned) title.getText()).getSpans(0, title.length(), ClickableSpan.class)[0].onClick(title);
        // The span starts an activity rather than showing the screen in place, so the recorded
        // intent is replayed to build the hashtag screen.
        Intent opened = shadowOf(comments).getNextStartedActivity();
        HashTagTalkActivity screen = Robolectric.buildActivity(HashTagTalkActivity.class, opened).setup().get();
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        // 20 rows is a full first page. The list is newest first, so row 0 is "Story 21".
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals("#news", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Story 21 #news", title(rv, 0));

        rv.scrollToPosition(19);
        // Scrolling to row 19, the last of page one, brings the second page. The wait needs both
        // the count of 21 and view type 1 at position 20 before that row's title is read.
        waitUntil(() -> rv.getAdapter().getItemCount() == 21 && rv.getAdapter().getItemViewType(20) == 1);
        // 20 rows from page one plus "Story 1", the one talk left for page two.
        assertEquals("Story 1 #news", title(rv, 20));
    }

    @Test
    public void theRowMenuSharesReportsCopiesAndBlocksThatTalk() throws Exception {
        AuthResponse bob = signUp("@bob", "password1");
        AuthResponse ann = logIn("@ann");
        Talk first = CommentsTest.postTalk(bob, "First #news");
        Talk second = CommentsTest.postTalk(bob, "Second #news");
        HashTagTalkActivity screen = open("#news");
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);

        // Rows are newest first, so row 1 is "First". Index 0 shares it, and the shared text is
        // the title, a blank line and the file URL.
        pick(screen, rv, 1, 0);
        assertEquals("First #news\n\n" + first.getFileUrl(),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Index 1 opens a report dialog. Spam is chosen before OK, and the server records the
        // report asynchronously, hence the wait.
        pick(screen, rv, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.rbSpam).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        waitUntil(() -> server.reports().size() == 1);
        Map<String, String> report = server.reports().get(0);
        // The report map holds strings, so the int talk id is turned into a string by
        // concatenating it with an empty string.
        assertEquals(first.getTalkId() + "", report.get("TalkID"));
        assertEquals("true", report.get("IsSpam"));
        assertEquals("@ann", report.get("Reporter"));

        // Row 0 is "Second", and index 2 puts its file URL on the clipboard.
        pick(screen, rv, 0, 2);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(second.getFileUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Index 3 blocks the creator. Both talks are @bob's, so the list empties entirely and @bob
        // becomes ann's first blocked account.
        pick(screen, rv, 0, 3);
        waitUntil(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals("@bob", api().getBlockedAccounts(bearer(ann)).execute().body().getResult().get(0).getUserName());
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsShowsPageOneOnly() throws Exception {
        AuthResponse bob = logIn("@bob");
        // 25 talks fill page one with 20 and leave 5 for page two. The next-page request has
        // something to hold while the refresh runs.
        for (int i = 1; i <= 25; i++) CommentsTest.postTalk(bob, "Story " + i + " #news");
        HashTagTalkActivity screen = open("#news");
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        CommentsTest.layout(rv.getRootView());
        askForTheNextPageAndHoldItsReply(rv);
        pullToRefresh(screen.findViewById(R.id.swipeRefresh));
        waitForPageOneAlone(rv);
    }
}
