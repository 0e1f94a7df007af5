package com.evrovio.serviceproxy.plugins.ace;

/**
 * Strategy for handling ACE on a record request
 */
interface AceStrategy {
  /**
   * Implementations report results by setting the response document on ctx, not through a return
   * value.
   */
  void doAce(StrategyContext ctx);
}
