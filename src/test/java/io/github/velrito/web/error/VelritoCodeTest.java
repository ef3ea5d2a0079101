/*
 * Checks one known code and then every VelritoCode: each has a non-blank message, a code in the
 * allowed ranges, and a code no other constant uses.
 */
package io.github.velrito.web.error;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VelritoCodeTest {

  @Test
  void eachCodeGivesItsCodeAndMessageUnderTheRule() {
    ErrorCode busy = VelritoCode.CONCURRENCY_FAILURE;
    assertEquals(1002, busy.getErrcode());
    assertEquals("concurrency failure", busy.getErrmsg());
    assertEquals(0, VelritoCode.SUCCESS.getErrcode());

    Set<Integer> seen = new HashSet<>();
    for (ErrorCode code : VelritoCode.values()) {
      int errcode = code.getErrcode();
      assertFalse(code.getErrmsg().isBlank(), code.toString());
      // Only SUCCESS may sit between the ranges, for example 0. Every other code is negative or at
      // least 1001.
      assertTrue(code == VelritoCode.SUCCESS || errcode < 0 || errcode >= 1001, code.toString());
      // Set.add returns false on a repeat, which catches duplicate codes.
      assertTrue(seen.add(errcode), code.toString());
    }
  }

}
