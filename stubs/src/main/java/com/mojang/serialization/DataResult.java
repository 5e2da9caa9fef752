// Stand-in for DataFixerUpper's DataResult: a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    private final Optional<R> result;
    private final Optional<Error<R>> error;

    private DataResult(Optional<R> result, Optional<Error<R>> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result), Optional.empty());
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty(), Optional.of(new Error<>(message, Optional.empty())));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(Optional.empty(), Optional.of(new Error<>(message, Optional.ofNullable(partial))));
    }

    public Optional<R> result() {
        return result;
    }

    public Optional<Error<R>> error() {
        return error;
    }

    public boolean isSuccess() {
        return error.isEmpty();
    }

    public boolean isError() {
        return error.isPresent();
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error.isPresent()) {
            onError.accept(error.get().message());
            return error.get().partialValue();
        }
        return result;
    }

    public Optional<R> resultOrPartial() {
        return error.isPresent() ? error.get().partialValue() : result;
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error.isPresent()) throw exception.apply(error.get().message());
        return result.get();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (error.isPresent()) {
            Error<R> e = error.get();
            return new DataResult<>(Optional.empty(), Optional.of(new Error<>(e.messageSupplier(), e.partialValue().map(f))));
        }
        return success(f.apply(result.get()));
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (error.isPresent()) {
            Error<R> e = error.get();
            // On an error with a partial value, only this result's message is kept and any error
            // the function gives for the partial value is dropped, whereas DataFixerUpper joins
            // both messages into one.
            Optional<T> partial = e.partialValue().flatMap(p -> f.apply(p).resultOrPartial());
            return new DataResult<>(Optional.empty(), Optional.of(new Error<>(e.messageSupplier(), partial)));
        }
        return f.apply(result.get());
    }

    public DataResult<R> mapError(Function<String, String> f) {
        if (error.isEmpty()) return this;
        Error<R> e = error.get();
        return new DataResult<>(Optional.empty(), Optional.of(new Error<>(() -> f.apply(e.message()), e.partialValue())));
    }

    @Override
    public String toString() {
        return error.map(e -> "DataResult.Error[" + e.message() + "]").orElseGet(() -> "DataResult.Success[" + result.get() + "]");
    }
}
