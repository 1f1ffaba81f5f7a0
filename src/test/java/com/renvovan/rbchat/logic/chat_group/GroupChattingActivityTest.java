package com.renvovan.rbchat.logic.chat_group;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.eva.framework.dto.LoginInfo2;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupChattingActivityTest {

    @Test
    public void sendsToTheGroupAndShowsWhatAMemberSends() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");

        try (ImPeer bob = new ImPeer("bob@example.com", "bob123")) {
            GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                    RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup().get();
            ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);

            ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText("hello team");
            chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            await(() -> bob.received(45).stream().anyMatch(p -> "hello team".equals(new Gson().fromJson(p.getDataContent(), MsgBody4Group.class).getM())));
            MsgBody4Group sent = new Gson().fromJson(bob.received(45).get(bob.received(45).size() - 1).getDataContent(), MsgBody4Group.class);
            assertEquals(group.getG_id(), sent.getT());
            assertEquals("400001", sent.getF());
            await(() -> texts(list).contains("hello team"));
            assertEquals("", ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).getText().toString());

            bob.send(44, new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", group.getG_id(), "hi Alice", null, null)));
            await(() -> texts(list).contains("hi Alice"));
        }
    }

    @Test
    public void theTitleOpensTheGroupInfoOrSaysTheGroupIsGone() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400003");
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup().get();

        while (shadowOf(chat).getNextStartedActivityForResult() != null) ; // what was started before
        chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
        await(() -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult info = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(GroupInfoActivity.class.getName(), info.intent.getComponent().getClassName());
        assertEquals(1007, info.requestCode);
        assertEquals(group.getG_id(), ((GroupEntity) IntentFactory.readGroupInfoExtras(info.intent).get(0)).getG_id());

        HttpRestHelper.dismissGroup("400001", "Alice", group.getG_id());
        chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
        String tip = RuntimeEnvironment.getApplication().getString(com.lanbevex.yzn_pro.R.string.general_tip);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && tip.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
    }

    /** Logs in as Alice and lets the groups the login loads reach the cache (so they replace nothing added later). */
    private static void logInAsAlice() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        await(() -> MyApplication.getInstance().getImManager().getGroupsProvider().findGroup("0000000001") != null);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Message)
                texts.add(((Message) list.getAdapter().getItem(i)).getText());
        return texts;
    }

    /** A new group on the server owned by the first user, with the others, and in the app's group list. */
    private static GroupEntity newGroup(String owner, String... others) {
        ArrayList<GroupMemberEntity> members = new ArrayList<>();
        for (String uid : others) {
            GroupMemberEntity m = new GroupMemberEntity();
            m.setUser_uid(uid);
            members.add(m);
        }
        GroupEntity group = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.submitCreateGroup(owner, null, members).getReturnValue());
        MyApplication.getInstance().getImManager().getGroupsProvider().addGroup(group);
        return group;
    }

    /** Another user on the IM server (its own connection, logged in over HTTP first), as the test's peer. */
    public static class ImPeer implements Closeable {
        private final Socket socket;
        private final Writer out;
        private final String uid;
        private final List<Protocal> received = new CopyOnWriteArrayList<>();

        public ImPeer(String mail, String password) throws Exception {
            LoginInfo2 login = new LoginInfo2();
            login.setLoginName(mail);
            login.setLoginPsw(password);
            com.alibaba.fastjson.JSONObject authed = JSON.parseObject((String) HttpRestHelper.submitLogin(login).getReturnValue()).getJSONObject("authed_info");
            uid = authed.getString("user_uid");
            socket = new Socket(ConfigEntity.serverIP, ConfigEntity.serverPort);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            write(new Protocal(Protocal.TYPE_LOGIN, new Gson().toJson(new PLoginInfo(uid, authed.getString("token"))), uid, "0", false, null, 0));
            assertEquals("0", new Gson().fromJson(in.readLine(), Protocal.class).getDataContent());
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; )
                        received.add(new Gson().fromJson(line, Protocal.class));
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public List<Protocal> received(int typeu) {
            List<Protocal> list = new ArrayList<>();
            for (Protocal p : received)
                if (p.getType() == Protocal.TYPE_DATA && p.getTypeu() == typeu)
                    list.add(p);
            return list;
        }

        public void send(int typeu, String content) throws Exception {
            write(new Protocal(Protocal.TYPE_DATA, content, uid, "0", false, Protocal.genFingerPrint(), typeu));
        }

        private synchronized void write(Protocal p) throws Exception {
            out.write(new Gson().toJson(p) + "\n");
            out.flush();
        }

        @Override
        public void close() throws java.io.IOException {
            socket.close();
        }
    }
}
