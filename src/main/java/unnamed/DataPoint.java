package unnamed;

/**
 * A point of KMeans: a vector of doubles. The operations return new points and leave their
 * operands unchanged.
 */
public class DataPoint {
	public final int dimension;
	private final double[] coords;

	/**
	 * The zero vector of the given dimension.
	 */
	public DataPoint(int dimension) {
		this(new double[dimension]);
	}

	/**
	 * Wraps the array without copying. Every caller passes a fresh array, so operands stay
	 * unchanged.
	 */
	private DataPoint(double[] coords) {
		this.dimension = coords.length;
		this.coords = coords;
	}

	public DataPoint plus(DataPoint other) {
		double[] sum = new double[dimension];
		// other must have at least this dimension or this throws. Extra coordinates of other are
		// ignored.
		for(int i = 0; i < dimension; i++)
			sum[i] = coords[i] + other.coords[i];
		return new DataPoint(sum);
	}

	public DataPoint minus(DataPoint other) {
		double[] diff = new double[dimension];
		for(int i = 0; i < dimension; i++)
			diff[i] = coords[i] - other.coords[i];
		return new DataPoint(diff);
	}

	public DataPoint times(double factor) {
		double[] scaled = new double[dimension];
		for(int i = 0; i < dimension; i++)
			scaled[i] = coords[i] * factor;
		return new DataPoint(scaled);
	}

	/**
	 * Euclidean length.
	 */
	public double norm() {
		double sum = 0;
		for(int i = 0; i < dimension; i++)
			sum += coords[i] * coords[i];
		// For example, (3, 4) gives 5.
		return Math.sqrt(sum);
	}
}
