// Stand-in for the BOINC core client and the project servers it reaches: a separate host program
// and remote servers, not to be had here. This plain in-process replacement keeps the client's state
// in its folder: the attachable projects from all_projects_list.xml (the copy shipped beside this
// file when the folder has none), the attached projects, tasks, run mode and account manager in
// client_state.xml, written back after each change, and the project accounts in accounts.properties.
// It computes nothing and reaches no network.
package boinc;

import com.htc.ptg.rpc.AccountOut;
import com.htc.ptg.rpc.AcctMgrInfo;
import com.htc.ptg.rpc.Project;
import com.htc.ptg.rpc.ProjectConfig;
import com.htc.ptg.rpc.ProjectInfo;
import com.htc.ptg.rpc.Result;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class CoreClient {
    public static final int RUN_MODE_AUTO = 2;
    public static final int RUN_MODE_NEVER = 3;
    public static final int COMPUTING_STATUS_NEVER = 0;
    public static final int COMPUTING_STATUS_IDLE = 2;
    public static final int COMPUTING_STATUS_COMPUTING = 3;
    public static final int PROJECT_UPDATE = 1;
    public static final int PROJECT_DETACH = 6;
    public static final int PROJECT_RESET = 7;
    public static final int RESULT_ABORT = 12;
    public static final int RESULT_ABORTED = 6;
    public static final int PROCESS_EXECUTING = 1;
    public static final int PROCESS_SUSPENDED = 9;
    public static final int ERR_DB_NOT_FOUND = -136;
    public static final int ERR_DB_NOT_UNIQUE = -137;
    public static final int ERR_NOT_FOUND = -161;
    public static final int ERR_BAD_PASSWD = -206;

    private final File mDir;
    private final ArrayList<ProjectInfo> mAllProjects = new ArrayList<ProjectInfo>();
    private final ArrayList<Project> mProjects = new ArrayList<Project>();
    private final ArrayList<Result> mResults = new ArrayList<Result>();
    private final Properties mAccounts = new Properties();
    private AcctMgrInfo mAcctMgr = null;
    private int mRunMode = RUN_MODE_AUTO;
    private int mNetworkMode = RUN_MODE_AUTO;

    public CoreClient(File dir) {
        mDir = dir;
        mDir.mkdirs();
        try {
            File list = new File(mDir, "all_projects_list.xml");
            readAllProjects(list.exists() ? new FileInputStream(list)
                    : CoreClient.class.getResourceAsStream("all_projects_list.xml"));
            File state = new File(mDir, "client_state.xml");
            if (state.exists()) readState(new FileInputStream(state));
            File accounts = new File(mDir, "accounts.properties");
            if (accounts.exists()) {
                try (InputStream in = new FileInputStream(accounts)) {
                    mAccounts.load(in);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("client state unreadable in " + mDir, e);
        }
    }

    public synchronized ArrayList<ProjectInfo> getAllProjectsList() {
        return new ArrayList<ProjectInfo>(mAllProjects);
    }

    public synchronized ArrayList<Project> getProjects() {
        return new ArrayList<Project>(mProjects);
    }

    public synchronized ArrayList<Result> getResults() {
        return new ArrayList<Result>(mResults);
    }

    public synchronized AcctMgrInfo getAcctMgrInfo() {
        return mAcctMgr;
    }

    /**
     * The real client also reports a suspended status (1) for reasons other than the run mode;
     * this stub only ever returns 0, 2 or 3.
     */
    public synchronized int getComputingStatus() {
        if (mRunMode == RUN_MODE_NEVER) return COMPUTING_STATUS_NEVER;
        for (Result r : mResults) {
            if (r.active_task && r.active_task_state == PROCESS_EXECUTING) return COMPUTING_STATUS_COMPUTING;
        }
        return COMPUTING_STATUS_IDLE;
    }

    /** Mode never suspends the running tasks; any other mode resumes them. */
    public synchronized boolean setRunMode(int mode) {
        mRunMode = mode;
        for (Result r : mResults) {
            if (!r.active_task) continue;
            if (mode == RUN_MODE_NEVER && r.active_task_state == PROCESS_EXECUTING) {
                r.active_task_state = PROCESS_SUSPENDED;
            } else if (mode != RUN_MODE_NEVER && r.active_task_state == PROCESS_SUSPENDED && !r.suspended_via_gui) {
                r.active_task_state = PROCESS_EXECUTING;
            }
        }
        return save();
    }

    /**
     * The real client stops or allows network traffic by this mode; this stub only stores it and
     * saves it.
     */
    public synchronized boolean setNetworkMode(int mode) {
        mNetworkMode = mode;
        return save();
    }

    /**
     * In the real client an update contacts the project's scheduler to report tasks and fetch
     * work; this stub only drops the project's results that are ready to report and counts the
     * ones not aborted into njobs_success. An unknown op removes nothing and returns false without
     * saving.
     */
    public synchronized boolean projectOp(int op, String url) {
        Project p = findProject(url);
        if (p == null) return false;
        Iterator<Result> it = mResults.iterator();
        while (it.hasNext()) {
            Result r = it.next();
            if (!r.project_url.equals(url)) continue;
            if (op == PROJECT_UPDATE) {
                if (r.ready_to_report) {
                    it.remove();
                    if (r.state != RESULT_ABORTED) p.njobs_success++;
                }
            } else if (op == PROJECT_DETACH || op == PROJECT_RESET) {
                it.remove();
            }
        }
        if (op == PROJECT_DETACH) mProjects.remove(p);
        else if (op != PROJECT_UPDATE && op != PROJECT_RESET) return false;
        return save();
    }

    public synchronized boolean resultOp(int op, String url, String name) {
        for (Result r : mResults) {
            if (op == RESULT_ABORT && r.project_url.equals(url) && r.name.equals(name)) {
                r.state = RESULT_ABORTED;
                r.final_elapsed_time = r.elapsed_time;
                r.active_task = false;
                r.ready_to_report = true;
                return save();
            }
        }
        return false;
    }

    /** The project's server answers with its name; null when no project is at that URL. */
    public synchronized ProjectConfig getProjectConfig(String url) {
        ProjectInfo info = findProjectInfo(url);
        if (info == null) return null;
        // A real project's config reply carries many fields; this stub fills only the name.
        ProjectConfig config = new ProjectConfig();
        config.name = info.name;
        return config;
    }

    public synchronized AccountOut createAccount(String url, String email, String userName, String passwd) {
        AccountOut out = new AccountOut();
        String key = accountKey(url, email);
        if (findProjectInfo(url) == null) {
            out.error_num = ERR_NOT_FOUND;
        } else if (mAccounts.containsKey(key)) {
            out.error_num = ERR_DB_NOT_UNIQUE;
        } else {
            // A real project server issues the authenticator; this stub makes a random one and
            // keeps it locally with the password hash.
            out.authenticator = UUID.randomUUID().toString().replace("-", "");
            mAccounts.setProperty(key, passwdHash(email, passwd) + " " + out.authenticator);
            saveAccounts();
        }
        return out;
    }

    public synchronized AccountOut lookupAccount(String url, String email, String passwd) {
        AccountOut out = new AccountOut();
        String account = mAccounts.getProperty(accountKey(url, email));
        if (findProjectInfo(url) == null) {
            out.error_num = ERR_NOT_FOUND;
        } else if (account == null) {
            out.error_num = ERR_DB_NOT_FOUND;
        } else if (!account.startsWith(passwdHash(email, passwd) + " ")) {
            out.error_num = ERR_BAD_PASSWD;
        } else {
            out.authenticator = account.substring(account.indexOf(' ') + 1);
        }
        return out;
    }

    /** Attaches with an authenticator that the project's server gave out. */
    public synchronized boolean attachProject(String url, String projectName, String authenticator) {
        // The real client attaches with any authenticator and leaves it to the project's server to
        // judge it; this stub refuses any authenticator it did not issue for this URL.
        boolean known = false;
        for (String key : mAccounts.stringPropertyNames()) {
            known |= key.startsWith(url + " ") && mAccounts.getProperty(key).endsWith(" " + authenticator);
        }
        if (!known) return false;
        if (findProject(url) == null) {
            Project p = new Project();
            p.master_url = url;
            p.project_name = projectName;
            mProjects.add(p);
        }
        return save();
    }

    /** Where the client keeps a project's icon, as BOINC does: projects/(escaped URL)/stat_icon. */
    public File getProjectIconFile(String url) {
        String escaped = url.replaceFirst("^https?://", "").replaceAll("[^A-Za-z0-9.\\-]", "_").replaceAll("_+$", "");
        return new File(mDir, "projects/" + escaped + "/stat_icon");
    }

    private Project findProject(String url) {
        for (Project p : mProjects) {
            if (p.master_url.equals(url)) return p;
        }
        return null;
    }

    private ProjectInfo findProjectInfo(String url) {
        for (ProjectInfo i : mAllProjects) {
            if (i.url.equals(url)) return i;
        }
        return null;
    }

    private static String accountKey(String url, String email) {
        return url + " " + email.trim().toLowerCase();
    }

    private static String passwdHash(String email, String passwd) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(
                    (passwd + email.trim().toLowerCase()).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void readAllProjects(InputStream in) throws Exception {
        NodeList nodes = parse(in).getElementsByTagName("project");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            ProjectInfo info = new ProjectInfo();
            info.name = text(e, "name");
            info.url = text(e, "url");
            info.generalArea = text(e, "general_area");
            info.home = text(e, "home");
            info.description = text(e, "description");
            info.imageUrl = text(e, "image");
            mAllProjects.add(info);
        }
    }

    private void readState(InputStream in) throws Exception {
        Element root = parse(in);
        if (!text(root, "run_mode").isEmpty()) mRunMode = Integer.parseInt(text(root, "run_mode"));
        if (!text(root, "network_mode").isEmpty()) mNetworkMode = Integer.parseInt(text(root, "network_mode"));
        NodeList mgr = root.getElementsByTagName("acct_mgr");
        if (mgr.getLength() > 0) {
            mAcctMgr = new AcctMgrInfo();
            mAcctMgr.acct_mgr_name = text((Element) mgr.item(0), "name");
            mAcctMgr.acct_mgr_url = text((Element) mgr.item(0), "url");
        }
        NodeList nodes = root.getElementsByTagName("project");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Project p = new Project();
            p.master_url = text(e, "master_url");
            p.project_name = text(e, "project_name");
            p.host_total_credit = number(e, "host_total_credit");
            p.njobs_success = (int) number(e, "njobs_success");
            p.attached_via_acct_mgr = flag(e, "attached_via_acct_mgr");
            p.suspended_via_gui = flag(e, "suspended_via_gui");
            p.dont_request_more_work = flag(e, "dont_request_more_work");
            mProjects.add(p);
        }
        nodes = root.getElementsByTagName("result");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Result r = new Result();
            r.name = text(e, "name");
            r.project_url = text(e, "project_url");
            r.app.name = text(e, "app_name");
            r.state = (int) number(e, "state");
            r.final_elapsed_time = number(e, "final_elapsed_time");
            r.ready_to_report = flag(e, "ready_to_report");
            r.suspended_via_gui = flag(e, "suspended_via_gui");
            Project p = findProject(r.project_url);
            r.project_suspended_via_gui = p != null && p.suspended_via_gui;
            NodeList task = e.getElementsByTagName("active_task");
            r.active_task = task.getLength() > 0;
            if (r.active_task) {
                Element t = (Element) task.item(0);
                r.active_task_state = (int) number(t, "active_task_state");
                r.fraction_done = (float) number(t, "fraction_done");
                r.elapsed_time = number(t, "elapsed_time");
            }
            mResults.add(r);
        }
    }

    private boolean save() {
        StringBuilder s = new StringBuilder("<client_state>\n");
        tag(s, "run_mode", mRunMode);
        tag(s, "network_mode", mNetworkMode);
        if (mAcctMgr != null) {
            s.append("<acct_mgr>\n");
            tag(s, "name", mAcctMgr.acct_mgr_name);
            tag(s, "url", mAcctMgr.acct_mgr_url);
            s.append("</acct_mgr>\n");
        }
        for (Project p : mProjects) {
            s.append("<project>\n");
            tag(s, "master_url", p.master_url);
            tag(s, "project_name", p.project_name);
            tag(s, "host_total_credit", p.host_total_credit);
            tag(s, "njobs_success", p.njobs_success);
            flag(s, "attached_via_acct_mgr", p.attached_via_acct_mgr);
            flag(s, "suspended_via_gui", p.suspended_via_gui);
            flag(s, "dont_request_more_work", p.dont_request_more_work);
            s.append("</project>\n");
        }
        for (Result r : mResults) {
            s.append("<result>\n");
            tag(s, "name", r.name);
            tag(s, "project_url", r.project_url);
            tag(s, "app_name", r.app.name);
            tag(s, "state", r.state);
            tag(s, "final_elapsed_time", r.final_elapsed_time);
            flag(s, "ready_to_report", r.ready_to_report);
            flag(s, "suspended_via_gui", r.suspended_via_gui);
            if (r.active_task) {
                s.append("<active_task>\n");
                tag(s, "active_task_state", r.active_task_state);
                tag(s, "fraction_done", r.fraction_done);
                tag(s, "elapsed_time", r.elapsed_time);
                s.append("</active_task>\n");
            }
            s.append("</result>\n");
        }
        s.append("</client_state>\n");
        // as the real client does: written whole beside it, then put in its place, so that a reader
        // never sees half a file
        File next = new File(mDir, "client_state_next.xml");
        return write(next, s.toString()) && next.renameTo(new File(mDir, "client_state.xml"));
    }

    private void saveAccounts() {
        try (FileOutputStream out = new FileOutputStream(new File(mDir, "accounts.properties"))) {
            mAccounts.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean write(File file, String content) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void tag(StringBuilder s, String name, Object value) {
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        s.append('<').append(name).append('>').append(v).append("</").append(name).append(">\n");
    }

    private static void flag(StringBuilder s, String name, boolean set) {
        if (set) s.append('<').append(name).append("/>\n");
    }

    private static Element parse(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        }
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
    }

    private static double number(Element e, String tag) {
        String t = text(e, tag);
        return t.isEmpty() ? 0 : Double.parseDouble(t);
    }

    private static boolean flag(Element e, String tag) {
        return e.getElementsByTagName(tag).getLength() > 0;
    }
}
