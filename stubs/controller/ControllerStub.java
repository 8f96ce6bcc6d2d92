/*
 * ControllerStub: a plain stand-in for the Controller (a server that takes scan jobs from clients
 * and commands worker machines to run them), which can't be had here, and for the one SSC call the
 * client makes (reading the Controller URL setting). It listens on loopback only.
 *
 * Jobs are kept in memory. A submitted job gets a fresh token and the state QUEUED; a worker that
 * asks for work gets the oldest QUEUED job of its pool (no pool = the default pool), which becomes
 * RUNNING; the worker then reports its progress, state and result files, which the client reads
 * back. Replies are the client's own com.renriza.cloud.shared.bean classes written by Jackson, so
 * the JSON type id is the one the client expects.
 *
 * Run with the JDK source launcher and the client's jars:
 *   java -cp "<install>/Core/lib/*" stubs/controller/ControllerStub.java <port> [settings]
 * <port> 0 picks a free port. The first line printed is
 * "Controller stand-in listening on http://127.0.0.1:<port>"; that URL is the Controller root
 * (the client's -url) and also the SSC root (the client's -sscurl). Each request is logged on stderr.
 * Settings (a token that is not set matches no request):
 *   --client-token T    value the "fortify-client" header must carry (401 otherwise)
 *   --worker-token T    value the "fortify-worker" header must carry (401 otherwise)
 *   --ssc-token T       SSC token: the Authorization header must be "FortifyToken <T, base64-encoded>"
 *   --lockdown          SSC lockdown mode is on
 *   --shutdown-after N  tell workers to shut down once N jobs were handed out (0: at once)
 */

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renriza.cloud.shared.FileType;
import com.renriza.cloud.shared.JobState;
import com.renriza.cloud.shared.JobType;
import com.renriza.cloud.shared.bean.BooleanResponse;
import com.renriza.cloud.shared.bean.JobInfoResponse;
import com.renriza.cloud.shared.bean.ScaProgressBean;
import com.renriza.cloud.shared.bean.StateResponse;
import com.renriza.cloud.shared.bean.StringResponse;
import com.renriza.cloud.shared.bean.TokenResponse;
import com.renriza.cloud.shared.bean.WorkerCapabilityBean;
import com.renriza.cloud.shared.util.TokenUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ControllerStub {

    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final String SSC_PATH = "/api/v1/configuration/cloud.ctrl.url";

    /** One uploaded multipart part: its file name (null for a text field) and its bytes. */
    record Part(String filename, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static class Job {
        int seq;
        String token;
        Map<String, Part> parts;
        JobState state = JobState.QUEUED;
        /** The job zip under JOB, and the worker's FPR, LOG and SENSOR_LOG. */
        Map<FileType, byte[]> files = new EnumMap<>(FileType.class);
        String buildId;
        String workerScaArgs;
        ScaProgressBean progress;

        String part(String name) {
            Part p = parts.get(name);
            return p == null ? null : p.text();
        }

        /** The client asked for the FPR to go to SSC (an application version ID or name pair). */
        boolean sscUpload() {
            return parts.containsKey("pvId") || parts.containsKey("projectName");
        }
    }

    /** Ends a request with a bodiless status. */
    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code) {
            this.code = code;
        }
    }

    private String clientToken;
    private String workerToken;
    private String sscToken;
    private boolean lockdown;
    private int shutdownAfter = -1;
    private String rootUrl;
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /** Worker UUID -> pool UUID (null: default pool). */
    private final Map<String, String> workerPools = new HashMap<>();
    private int handedOut;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: ControllerStub <port> [--client-token T] [--worker-token T] [--ssc-token T] [--lockdown] [--shutdown-after N]");
            System.exit(2);
        }
        ControllerStub stub = new ControllerStub();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--client-token" -> stub.clientToken = args[++i];
                case "--worker-token" -> stub.workerToken = args[++i];
                case "--ssc-token" -> stub.sscToken = args[++i];
                case "--lockdown" -> stub.lockdown = true;
                case "--shutdown-after" -> stub.shutdownAfter = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", stub::handle);
        server.start();
        stub.rootUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Controller stand-in listening on " + stub.rootUrl);
        System.out.flush();
    }

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int code = 500;
        try {
            Object reply;
            if (path.endsWith(SSC_PATH) && method.equals("GET")) {
                check(ex, "Authorization", sscToken == null ? null : "FortifyToken " + TokenUtil.encodeIfDecoded(sscToken));
                reply = Map.of("data", Map.of("value", rootUrl));
            } else if (path.startsWith("/rest/")) {
                String[] p = path.substring("/rest/".length()).split("/");
                synchronized (this) {
                    if (p.length > 1 && p[1].equals("worker")) {
                        check(ex, "fortify-worker", workerToken);
                        String workerUuid = ex.getRequestHeaders().getFirst("fortify-worker-uuid");
                        if (workerUuid == null || workerUuid.isBlank()) {
                            throw new HttpError(401);
                        }
                        reply = worker(ex, method, p, workerUuid);
                    } else {
                        check(ex, "fortify-client", clientToken);
                        reply = client(ex, method, p);
                    }
                }
            } else {
                throw new HttpError(404);
            }
            code = reply instanceof Integer status ? status : 200;
            send(ex, code, reply instanceof Integer ? null : reply);
        } catch (HttpError e) {
            code = e.code;
            send(ex, code, null);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, code, null);
        } finally {
            System.err.println(method + " " + path + " " + code);
            ex.close();
        }
    }

    private static void check(HttpExchange ex, String header, String expected) {
        if (expected == null || !expected.equals(ex.getRequestHeaders().getFirst(header))) {
            throw new HttpError(401);
        }
    }

    /** Calls of the client actions. Returns the reply body, or an Integer for a bodiless status. */
    private Object client(HttpExchange ex, String method, String[] p) throws IOException {
        if (method.equals("GET") && is(p, "v2", "ping")) {
            return new StringResponse("Controller up, holding " + jobs.size() + " job(s)");
        }
        if (method.equals("GET") && is(p, "v4", "info", "ssc", "lockdown")) {
            return new BooleanResponse(lockdown);
        }
        if (method.equals("POST") && is(p, "v2", "job")) {
            return submit(multipart(ex));
        }
        if (method.equals("GET") && is(p, "v4", "job", "*", "status")) {
            return state(job(p[2]));
        }
        if (method.equals("DELETE") && is(p, "v2", "job", "*")) {
            Job job = job(p[2]);
            if (job.state.isTerminal()) {
                return 205;
            }
            job.state = JobState.CANCELED;
            return 200;
        }
        if (method.equals("GET") && is(p, "v2", "job", "*", "sscupload")) {
            Job job = job(p[2]);
            return new BooleanResponse(job.files.containsKey(FileType.FPR) && job.sscUpload());
        }
        if (method.equals("GET") && is(p, "v2", "job", "*", "*")) {
            return file(job(p[2]), p[3]);
        }
        throw new HttpError(404);
    }

    /** Calls of the worker (sensor). */
    private Object worker(HttpExchange ex, String method, String[] p, String workerUuid) throws IOException {
        if (method.equals("POST") && is(p, "v2", "worker", "hello")) {
            WorkerCapabilityBean bean = JSON.readValue(ex.getRequestBody(), WorkerCapabilityBean.class);
            workerPools.put(workerUuid, null);
            return new StringResponse("Worker " + workerUuid + " on " + bean.getHostName() + " registered");
        }
        if (method.equals("POST") && is(p, "v2", "worker", "pool", "*")) {
            workerPools.put(workerUuid, p[3].toLowerCase());
            return new StringResponse("Worker " + workerUuid + " assigned to pool " + p[3]);
        }
        if (method.equals("POST") && is(p, "v2", "worker", "shutdown")) {
            return new BooleanResponse(shutdownAfter >= 0 && handedOut >= shutdownAfter);
        }
        if (method.equals("POST") && is(p, "v2", "worker", "request")) {
            return request(workerPools.get(workerUuid));
        }
        if (method.equals("GET") && is(p, "v2", "worker", "request", "*")) {
            return file(job(p[3]), FileType.JOB.name());
        }
        if (method.equals("POST") && is(p, "v2", "worker", "job")) {
            Map<String, Part> parts = multipart(ex);
            Job job = job(text(parts, "token"));
            job.buildId = text(parts, "buildId");
            job.workerScaArgs = text(parts, "scaRuntimeArgs");
            return new StringResponse("Job info of " + job.token + " updated");
        }
        if (method.equals("POST") && is(p, "v2", "worker", "progress", "*")) {
            Job job = job(p[3]);
            job.progress = JSON.readValue(ex.getRequestBody(), ScaProgressBean.class);
            return new StringResponse("Progress of " + job.token + ": " + Math.round(job.progress.getPercentCompleted() * 100) + "%");
        }
        if (method.equals("GET") && is(p, "v2", "worker", "status", "*")) {
            return state(job(p[3]));
        }
        if (method.equals("POST") && is(p, "v2", "worker", "status", "*")) {
            Job job = job(p[3]);
            JobState reported = JSON.readValue(ex.getRequestBody(), JobState.class);
            // A job the client canceled stays canceled.
            if (job.state != JobState.CANCELED) {
                job.state = reported;
            }
            return new StringResponse("Job " + job.token + " is " + job.state);
        }
        if (method.equals("POST") && is(p, "v2", "worker", "result")) {
            Map<String, Part> parts = multipart(ex);
            Job job = job(text(parts, "token"));
            FileType type = FileType.valueOf(text(parts, "fileType"));
            Part file = parts.get("resultFile");
            if (type == FileType.JOB || file == null) {
                throw new HttpError(400);
            }
            job.files.put(type, file.data());
            return new StringResponse("Stored " + type + " of job " + job.token + " (" + file.data().length + " bytes)");
        }
        throw new HttpError(404);
    }

    private TokenResponse submit(Map<String, Part> parts) throws IOException {
        Part zip = parts.get("zipFile");
        if (zip == null) {
            throw new HttpError(400);
        }
        Job job = new Job();
        job.seq = jobs.size() + 1;
        job.token = UUID.randomUUID().toString();
        job.parts = parts;
        job.files.put(FileType.JOB, zip.data());
        jobs.put(job.token, job);
        // Tells the user which parts arrived; the upload token is not echoed.
        StringJoiner received = new StringJoiner(", ", "Received parts: ", "");
        parts.forEach((name, part) -> received.add(name + "=" + (part.filename() != null ? part.data().length + " bytes"
                : name.equals("uploadToken") ? "(set)" : part.text())));
        return new TokenResponse(job.token, received.toString());
    }

    /** Hands the oldest QUEUED job of the worker's pool to the worker; a null job token means none. */
    private JobInfoResponse request(String pool) throws IOException {
        JobInfoResponse info = new JobInfoResponse();
        for (Job job : jobs.values()) {
            String jobPool = job.part("poolUuid");
            if (job.state == JobState.QUEUED && Objects.equals(jobPool == null ? null : jobPool.toLowerCase(), pool)) {
                job.state = JobState.RUNNING;
                handedOut++;
                info.setJobToken(job.token);
                String type = job.part("jobType");
                info.setJobtype(type != null ? JobType.valueOf(type) : jobType(job.files.get(FileType.JOB)));
                info.setJobArgs(job.part("scaRuntimeArgs"));
                info.setDiagnosisEnabled(Boolean.parseBoolean(job.part("enableDiagnosis")));
                String timeout = job.part("scanTimeout");
                info.setScanTimeout(timeout == null ? null : Integer.valueOf(timeout));
                return info;
            }
        }
        return info;
    }

    /** A job zip holding a build session (session.mbs) is a scan-only job. */
    private static JobType jobType(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals("session.mbs")) {
                    return JobType.SCAN_JOB;
                }
            }
        }
        return JobType.TRANSLATION_AND_SCAN_JOB;
    }

    private StateResponse state(Job job) {
        StateResponse r = new StateResponse();
        r.setState(job.state);
        r.setHasFiles(!job.files.isEmpty());
        if (job.sscUpload()) {
            // The FPR goes to SSC once the job ends with one.
            boolean uploaded = job.files.containsKey(FileType.FPR) && job.state.isTerminal();
            r.setSscUploadState(!job.state.isTerminal() ? JobState.QUEUED : uploaded ? JobState.COMPLETED
                    : job.state == JobState.COMPLETED ? JobState.FAILED : job.state);
            String pvId = job.part("pvId");
            r.setSscApplicationVersionId(pvId == null ? null : Long.valueOf(pvId));
            r.setSscApplicationName(job.part("projectName"));
            r.setSscApplicationVersionName(job.part("projectVersion"));
            if (uploaded) {
                r.setSscArtifactId((long) job.seq);
                r.setSscArtifactState("PROCESS_COMPLETE");
            }
        }
        return r;
    }

    private Job job(String token) {
        Job job = token == null ? null : jobs.get(token);
        if (job == null) {
            throw new HttpError(404);
        }
        return job;
    }

    private static byte[] file(Job job, String type) {
        byte[] data = Arrays.stream(FileType.values()).anyMatch(t -> t.name().equals(type))
                ? job.files.get(FileType.valueOf(type)) : null;
        if (data == null) {
            throw new HttpError(404);
        }
        return data;
    }

    private static boolean is(String[] p, String... pattern) {
        if (p.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : p.text();
    }

    /**
     * Splits a form body into its named parts: multipart/form-data, or URL-encoded (what the client
     * sends when every part is text).
     */
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String contentType = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Map<String, Part> parts = new LinkedHashMap<>();
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    parts.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), new Part(null,
                            URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8)));
                }
            }
            return parts;
        }
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            throw new HttpError(400);
        }
        // With a CRLF in front, every delimiter, the first one included, reads "\r\n--boundary".
        byte[] body = ("\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
        Pattern filename = Pattern.compile("\\bfilename=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
            int headersStart = pos + delimiter.length + 2;
            int dataStart = indexOf(body, headerEnd, headersStart) + headerEnd.length;
            int next = indexOf(body, delimiter, dataStart);
            if (dataStart < headerEnd.length || next < 0) {
                throw new HttpError(400);
            }
            String headers = new String(body, headersStart, dataStart - headersStart, StandardCharsets.UTF_8);
            Matcher n = name.matcher(headers);
            Matcher f = filename.matcher(headers);
            if (n.find()) {
                parts.put(n.group(1), new Part(f.find() ? f.group(1) : null, Arrays.copyOfRange(body, dataStart, next)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, Object body) {
        try {
            byte[] bytes = body == null ? null : body instanceof byte[] b ? b : JSON.writeValueAsBytes(body);
            if (bytes != null) {
                ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
            }
            ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
            if (bytes != null) {
                ex.getResponseBody().write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
