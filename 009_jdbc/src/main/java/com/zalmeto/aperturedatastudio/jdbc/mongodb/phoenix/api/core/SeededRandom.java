package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.util.Random;

/**
 * The session's RAND() source: repeatable once a seed is set.
 */
public class SeededRandom extends Random {
}
