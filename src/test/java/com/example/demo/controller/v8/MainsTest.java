/*
 * Runs the main methods of Test and ThreadLocalRandomHelper in turn and passes if neither throws.
 */
package com.example.demo.controller.v8;

import static org.assertj.core.api.Assertions.assertThatNoException;

class MainsTest {
    @org.junit.jupiter.api.Test
    void bothMainsRunToTheirEnd() {
        assertThatNoException().isThrownBy(() -> {
            Test.main(new String[0]);
            ThreadLocalRandomHelper.main(new String[0]);
        });
    }
}
