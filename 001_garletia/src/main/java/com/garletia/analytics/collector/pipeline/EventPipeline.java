package com.garletia.analytics.collector.pipeline;

import java.util.Collection;

/**
 * Represents a possibly stateful processing pipeline for {@link Event}s.
 * <p>
 * Created pipelines can be {@linkplain #start() started} and
 * {@linkplain #stop() stopped}. Every instance of {@link EventPipeline}
 * allows new events to be programmatically submitted into the beginning
 * of the pipeline chain.
 * <p>
 * Every {@link EventPipeline} has its input type, the output type of this
 * pipeline is irrelevant. A pipeline consists of steps:
 * <ul>
 *     <li>{@link Step} - core building block of a pipeline, implements
 *     a processing step converting {@link Event} of type {@code I} to
 *     possibly a different type {@code O}.</li>
 *     <li>{@link ForkStep} - a terminating step in the processing chain that
 *     allows for forking a pipeline into multiple ones. Every event is
 *     submitted to each of the forked pipelines.</li>
 *     <li>{@link PipelineStep} - a terminating step that delegates the processing
 *     to another pipeline, that should have {@code O} as the input type.</li>
 *     <li>{@link TerminatingStep} - a terminating step that consumes {@link Event}
 *     of type {@code O}.</li>
 * </ul>
 *
 * @param <S> type of {@link Event} consumed by the first step
 */
public class EventPipeline<S> implements Stoppable {

    /**
     * Every builder and every pipeline built from one chain holds this same first step, so they
     * share all the steps linked after it.
     */
    private final Step<S, ?> firstStep;

    private EventPipeline(Step<S, ?> firstStep)
    {
        this.firstStep = firstStep;
    }

    /**
     * A type safe builder for an {@link EventPipeline}, 3 type arguments are required:
     * <ol>
     *     <li>{@code S} - the initial type of {@link Event} consumed by the first {@link Step}</li>
     *     <li>{@code I} - the type of {@link Event} consumed by current {@link Step},
     *     accepted values are determined by the output type of previous step</li>
     *     <li>{@code O} - the output type of the current {@link Step}</li>
     * </ol>
     * Every added step yields a new builder with the shifted type arguments.
     *
     * @see #startWith(Step)
     * @see #startWith(EventMapper)
     * @param <S> initial {@link Step} input type and the pipeline input type
     * @param <I> previous {@link Step} output type
     * @param <O> current {@link Step} output type
     */
    public static class Builder<S, I, O> {
        /**
         * Every builder in one chain carries the same first step, so each terminal method can wrap
         * the whole chain.
         */
        private final Step<S, ?> firstStep;
        private final Step<I, O> currentStep;

        private Builder(Step<S, ?> first, Step<I, O> current)
        {
            this.firstStep = first;
            this.currentStep = current;
        }

        /**
         * Links by changing the current step in place. Calling this twice on one builder replaces
         * the earlier link, so the first branch is cut off from the chain.
         */
        public <T> Builder<S, O, T> continueWith(Step<O, T> nextStep) {
            this.currentStep.next = nextStep;
            return new Builder<>(firstStep, nextStep);
        }

        /**
         * This is a more convenient shortcut for {@link #continueWith(Step)},
         * which allows adding a mapping step by supplying a mapper directly
         * instead of wrapping in {@link TransformingStep}.
         *
         * @see TransformingStep
         * @param transformer a mapper that transforms {@code O} to {@code T},
         *                    type parameters of transformer must match the types
         *                    parameters of this builder step
         * @param <T> type of {@link Event} produced by the added {@link Step}
         * @return a builder for the added step
         */
        public <T> Builder<S, O, T> continueWith(EventMapper<O, T> transformer) {
            // Each call wraps the mapper in a new TransformingStep, so no step instance is shared
            // between calls.
            return continueWith(new TransformingStep<>(transformer));
        }

        /**
         * Completes the {@link EventPipeline} with a step that submits every
         * event to each of the supplied pipelines.
         *
         * @param pipelines a list of pipelines with input type {@code O}
         * @return a pipeline that is delegating its event to the supplied ones
         */
        public EventPipeline<S> fork(Collection<EventPipeline<O>> pipelines)
        {
            // This becomes the last step of the chain. Each event goes to every pipeline in the
            // collection.
            ForkStep<O> forkStep = new ForkStep<>(pipelines);
            this.currentStep.setNext(forkStep);
            // The returned pipeline wraps the shared first step. Calling a terminal method again
            // on this builder relinks the same steps, which changes earlier pipelines too.
            return new EventPipeline<>(firstStep);
        }

        /**
         * This is a terminating step that effectively completes building
         * of the {@link EventPipeline}.
         *
         * @param consumer any consumer, usually provided as lambda performing
         *                 some action with supplied parameter
         * @return a final {@link EventPipeline} with some input type {@code O}
         */
        public EventPipeline<S> endWith(EventConsumer<O> consumer)
        {
            TerminatingStep<O> finalStep = new TerminatingStep<>(consumer);
            this.currentStep.setNext(finalStep);
            return new EventPipeline<>(firstStep);
        }

        /**
         * Completes the {@link EventPipeline} with a step that submits every
         * event to the supplied pipeline.
         *
         * @param pipeline the pipeline with input type {@code O}
         * @return a pipeline that is delegating its events to the supplied one
         */
        public EventPipeline<S> endWith(EventPipeline<O> pipeline)
        {
            PipelineStep<O> finalStep = new PipelineStep<>(pipeline);
            this.currentStep.setNext(finalStep);
            return new EventPipeline<>(firstStep);
        }
    }

    /**
     * Starts building a new {@link EventPipeline}, requires a {@link Step} that
     * becomes the first processing step of the pipeline.
     *
     * @param step a step implementing some processing
     * @param <I> type of {@link Event} consumed by the first {@link Step}
     * @param <O> type of {@link Event} produced by the first {@link Step}
     * @return a new {@link Builder} with type arguments that have to be reused
     */
    public static <I, O> Builder<I, I, O> startWith(Step<I, O> step)
    {
        return new Builder<>(step, step);
    }

    /**
     * This is a more convenient shortcut for {@link #startWith(Step)}, which allows
     * creating a new pipeline with a step by supplying a mapper directly
     * instead of wrapping in {@link TransformingStep}.
     *
     * @see TransformingStep
     * @param transformer a mapper that transforms {@code I} to {@code O},
     *                    type parameters of transformer must match the types
     *                    parameters of this builder step
     * @param <I> type of {@link Event} consumed by the first {@link Step}
     * @param <O> type of {@link Event} produced by the first {@link Step}
     * @return a new {@link Builder} with type arguments that have to be reused
     */
    public static <I, O> Builder<I, I, O> startWith(EventMapper<I, O> transformer) {
        return startWith(new TransformingStep<I, O>(transformer));
    }

    /**
     * Runs the first step's processing on the calling thread. Work moves to another thread only
     * where a step such as AsyncProcessor hands it off.
     */
    public void submit(Event<S> event)
    {
        firstStep.process(event);
    }

    /**
     * Submits events one at a time in the collection's iteration order. An exception from a step
     * ends the loop and leaves the remaining events unsubmitted.
     */
    public void submit(Collection<Event<S>> events) {
        for (Event<S> event : events) {
            firstStep.process(event);
        }
    }

    public void start()
    {
        // Walks the chain from the first step along each step's next link, and stops at the first
        // null link.
        Step<?, ?> step = this.firstStep;
        while (step != null) {
            step.start();
            step = step.next;
        }
    }

    @Override
    public void stop()
    {
        // Stops steps in the same order as start: the first step first, then the steps after it.
        Step<?, ?> step = this.firstStep;
        while (step != null) {
            step.stop();
            step = step.next;
        }
    }
}
