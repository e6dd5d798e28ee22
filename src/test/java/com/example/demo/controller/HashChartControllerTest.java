/*
 * Calls GET /test through MockMvc with two multiplier and pShift pairs and checks the chart it
 * returns against the words file: m echoes the multiplier, every x is a bucket index below
 * 2^pShift, and the y counts add up to the file's line count.
 */
package com.example.demo.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.ObjectMapper;

@SpringBootTest
@AutoConfigureMockMvc
class HashChartControllerTest {
    @Autowired
    MockMvc mvc;

    @Test
    void everyWordLandsInOneOfTheTopBitBuckets() throws Exception {
        // The file is read from the working directory and must hold more than 900 lines.
        int words = Files.readAllLines(Path.of("words")).size();
        assertThat(words).isGreaterThan(900);
        for (String[] q : new String[][] {{"31", "6"}, {"17", "4"}}) {
            String json = mvc.perform(get("/test").param("multiplier", q[0]).param("pShift", q[1]))
                    .andReturn().getResponse().getContentAsString();
            Map<?, ?> chart = new ObjectMapper().readValue(json, Map.class);
            // pShift 6 gives 64 buckets, so each x must lie in 0..63; pShift 4 gives 16.
            int buckets = 1 << Integer.parseInt(q[1]);
            assertThat(chart.get("m")).isEqualTo(Integer.parseInt(q[0]));
            assertThat((List<Integer>) chart.get("x")).allMatch(x -> x >= 0 && x < buckets);
            assertThat(((List<Integer>) chart.get("y")).stream().mapToInt(Integer::intValue).sum()).isEqualTo(words);
        }
    }
}
