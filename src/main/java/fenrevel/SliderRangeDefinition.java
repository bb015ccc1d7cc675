package fenrevel;

/** A range of slider values [lowerBound, upperBound) whose labels are shown
 * multiplied by multiplier, between prefix and suffix. */
public class SliderRangeDefinition {
	double lowerBound, upperBound;
	double multiplier = 1.0;
	String prefix, suffix;

	public boolean greaterThan(SliderRangeDefinition srd) {
		return lowerBound > srd.lowerBound;
	}

	public boolean equals(Object o) {
		return o instanceof SliderRangeDefinition
			&& ((SliderRangeDefinition)o).lowerBound == lowerBound
			&& ((SliderRangeDefinition)o).upperBound == upperBound;
	}
}
