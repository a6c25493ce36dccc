package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.util.AbstractRandom;

/**
 * A {@link Random} source that uses the {@link ThreadLocalRandom}
 * of the calling thread.
 */
public final class ThreadRandom extends AbstractRandom
{
   @Override
   public Random createRandom()
   {
      // Each call returns the calling thread's generator; keep it on that thread.
      return ThreadLocalRandom.current();
   }
}
