/*
 * Runs three demo problems against a real database, using a Hikari pool of at most 3 connections
 * and a 250 ms connection timeout. Results are read from captured standard output and from the
 * pool's MX bean. Problem 1 calls a shared-formatter request and its resolved form from many
 * threads and looks for "error..." lines. Problem 2 times a second request while a slow first one
 * runs, and counts the distinct connections named in begin/end log lines. Problem 3 repeats
 * leaking requests until the pool runs dry; that test dirties the context so the drained pool is
 * not reused.
 */
package com.example.demo.controller.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import jakarta.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;

import com.example.demo.HashDemoApplication;
import com.zaxxer.hikari.HikariDataSource;

/** The second start's problems, against the MariaDB that .ci/run provides; the pool is kept small. */
@SpringBootTest(classes = {HashDemoApplication.class, ConnectionManager.class},
        properties = {"spring.datasource.hikari.maximum-pool-size=3", "spring.datasource.hikari.connection-timeout=250"})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ProblemsTest {
    // Matches log lines such as "[ req1 begin] (Connection@abc)"; group 2 is the connection
    // identifier.
    private static final Pattern LOGGED = Pattern.compile("\\[ req\\d +(begin|end)\\] \\(Connection@(\\w+)\\)");

    @Autowired
    MockMvc mvc;
    @Autowired
    Problem1 problem1;
    @Autowired
    Problem1Resolve problem1Resolve;
    @Autowired
    HikariDataSource dataSource;

    @Test
    void problem1SharedFormatFailsUnderLoadWhileTheResolveStaysOk(CapturedOutput out) throws Exception {
        mvc.perform(get("/problem1/req").param("birthday", "2020-01-02"));
        // A valid date logs ok and no error, while an unparseable one logs the parser's message.
        assertThat(out.getOut()).contains("ok...").doesNotContain("error...");
        mvc.perform(get("/problem1/req").param("birthday", "no date"));
        assertThat(out.getOut()).contains("error...Unparseable date");

        // Only output after this offset is checked, so the deliberate error above cannot satisfy
        // the later assertions.
        int before = out.getOut().length();
        // 800 concurrent calls to the resolved request must log no error at all.
        hammer(problem1Resolve::req);
        assertThat(out.getOut().substring(before)).doesNotContain("error...");
        // a race: it shows within seconds on two cores
        for (long end = System.nanoTime() + 30_000_000_000L;
                System.nanoTime() < end && !out.getOut().substring(before).contains("error...");) {
            hammer(problem1::req);
        }
        assertThat(out.getOut().substring(before)).contains("error...");
    }

    private void hammer(Consumer<String> req) {
        // Four threads over 800 tasks give real overlap. Each birthday varies year, month and day,
        // e.g. i = 13 gives 1963-2-14.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<CompletableFuture<Void>> all = new ArrayList<>();
        for (int i = 0; i < 800; i++) {
            String birthday = (1950 + i % 70) + "-" + (1 + i % 12) + "-" + (1 + i % 28);
            all.add(CompletableFuture.runAsync(() -> req.accept(birthday), pool));
        }
        // join waits for every task and rethrows a task's exception, so a request that throws
        // fails the test.
        all.forEach(CompletableFuture::join);
        pool.shutdown();
    }

    @Test
    void problem2SharedConnectionMakesReq2WaitForReq1(CapturedOutput out) throws Exception {
        // req2 waits on req1's query for more than 2 seconds, and the log names only one
        // connection.
        assertThat(req2WhileReq1Runs("/problem2/req1", "/problem2/req2")).isGreaterThan(2000);
        assertThat(connections(out)).hasSize(1);
    }

    @Test
    void problem2ResolveTakesAndHandsBackItsOwnConnections(CapturedOutput out) throws Exception {
        // Snapshot taken before the requests, so the check below is that both requests hand their
        // connections back, not an absolute count.
        int active = dataSource.getHikariPoolMXBean().getActiveConnections();
        assertThat(req2WhileReq1Runs("/problem2/resolve/req1", "/problem2/resolve/req2")).isLessThan(2000);
        // The two requests ran on two different connections.
        assertThat(connections(out)).hasSize(2);
        assertThat(dataSource.getHikariPoolMXBean().getActiveConnections()).isEqualTo(active);
    }

    /** Starts req1 (a three-second query), then req2 while it runs; gives req2's time in ms. */
    private long req2WhileReq1Runs(String req1, String req2) throws Exception {
        // req1 runs asynchronously; any failure is rethrown unchecked so that first.join()
        // surfaces it.
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> {
            try {
                mvc.perform(get(req1)).andExpect(status().isOk());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The 500 ms head start lets req1 begin its query before req2 is timed.
        Thread.sleep(500);
        long start = System.currentTimeMillis();
        mvc.perform(get(req2)).andExpect(status().isOk());
        long took = System.currentTimeMillis() - start;
        // Waits for req1, so its release and log lines are in place before the caller checks them.
        first.join();
        return took;
    }

    private List<String> connections(CapturedOutput out) {
        // Distinct identifiers in first-seen order; their count shows whether the requests shared
        // a connection.
        return LOGGED.matcher(out.getOut()).results().map(r -> r.group(2)).distinct().toList();
    }

    @Test
    @DirtiesContext
    void problem3LeaksUntilThePoolIsUsedUpWhileTheResolveHandsBack() throws Exception {
        // Five resolved calls in a row succeed only if each returns its connection to the pool of
        // 3.
        for (int i = 0; i < 5; i++) {
            mvc.perform(get("/problem3/resolve/req")).andExpect(status().isOk());
        }
        // Problem2 holds one of the three connections: two leaks use the rest up
        mvc.perform(get("/problem3/req")).andExpect(status().isOk());
        mvc.perform(get("/problem3/req")).andExpect(status().isOk());
        // With no connection left, the next call cannot get one within 250 ms, and the failure
        // arrives as a ServletException.
        assertThrows(ServletException.class, () -> mvc.perform(get("/problem3/req")));
    }
}
