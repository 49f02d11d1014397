package dagger.producers;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.errorprone.annotations.CheckReturnValue;

import java.util.concurrent.ExecutionException;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * A holder for a produced value or an exception. A {@code Produced} may be one of:
 *
 * <ol>
 *   <li>a regular value (which may be {@code null})
 *   <li>A thrown exception
 * </ol>
 *
 * <p>{@link #get()} returns the value, or throws an {@link ExecutionException} containing the
 * Throwable if production failed.
 *
 * @param <T> The type of the produced value.
 */
@CheckReturnValue
public abstract class Produced<T> {
  /** Returns an instance representing a successfully produced value. */
  public static <T> Produced<T> successful(@NullableDecl T value) {
    return new Successful<T>(value);
  }

  /**
   * Returns an instance wrapping an exception that was thrown while attempting to produce a value
   * of type {@code T}.
   */
  public static <T> Produced<T> failed(Throwable throwable) {
    // A null throwable throws NullPointerException here, before any instance exists.
    return new Failed<T>(Preconditions.checkNotNull(throwable));
  }

  /**
   * The private constructor limits subclasses to Successful and Failed.
   */
  private Produced() {}

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();

  /**
   * Returns the produced value, or the exception wrapped in an {@link ExecutionException} if the
   * production failed.
   *
   * @throws ExecutionException if no value was produced.
   */
  public abstract T get() throws ExecutionException;

  private static final class Successful<T> extends Produced<T> {
    @NullableDecl private final T value;

    private Successful(@NullableDecl T value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (obj instanceof Produced.Successful<?>) {
        Produced.Successful<?> that = (Produced.Successful<?>) obj;
        // Two successes holding null are equal, which agrees with hashCode returning 0 for null.
        return Objects.equal(this.value, that.value);
      }
      return false;
    }

    @Override
    @NullableDecl
    public T get() {
      return value;
    }

    @Override
    public int hashCode() {
      return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
      return "Produced[" + value + "]";
    }
  }

  private static final class Failed<T> extends Produced<T> {
    private final Throwable throwable;

    private Failed(Throwable throwable) {
      this.throwable = Preconditions.checkNotNull(throwable);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (obj instanceof Produced.Failed<?>) {
        Produced.Failed<?> that = (Produced.Failed<?>) obj;
        // Throwable does not override equals, so failures are equal only when they wrap the same
        // instance, unless the throwable's class defines its own equals.
        return this.throwable.equals(that.throwable);
      }
      return false;
    }

    @Override
    public T get() throws ExecutionException {
      // Every call creates a new ExecutionException with the stored throwable as its cause.
      throw new ExecutionException(throwable);
    }

    @Override
    public int hashCode() {
      return throwable.hashCode();
    }

    @Override
    public String toString() {
      // Shows only the class name, not the message. getCanonicalName is null for anonymous and
      // local classes, which prints "null".
      return "Produced[failed with " + throwable.getClass().getCanonicalName() + "]";
    }
  }
}
