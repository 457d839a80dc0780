/*
 * Iterates a GeneratorSequence lazily. The first value comes from SequenceInitializer, and each
 * later one comes from the sequence's step applied to the previous value. A value is computed only
 * when hasNext or next finds none ready.
 */
package app.sequences

import result.SequenceInitializer

class GeneratorSequenceIterator<T : Any>(val sequence: GeneratorSequence<T>) : Iterator<T> {
    // -2: not started, -1: value taken, 0: exhausted, 1: value ready
    var state: Int = -2
    var nextValue: T? = null

    fun computeNext() {
        val initValue = if (this.state == -2) {
            SequenceInitializer.INSTANCE.getSequenceInstance()
        } else {
            // Relies on nextValue still holding the value that was last returned.
            this.sequence.step.next(this.nextValue!!)
        }
        this.nextValue = initValue
        this.state = 1
    }

    override fun hasNext(): Boolean {
        if (this.state < 0) {
            computeNext()
        }
        val next = this.state
        return next == 1
    }

    public override fun next(): T {
        if (this.state < 0) {
            computeNext()
        }
        if (this.state == 0) {
            throw NoSuchElementException()
        }
        @Suppress("UNCHECKED_CAST")
        val value = this.nextValue as T
        this.state = -1
        return value
    }
}
