package TellaVo;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Wraps a result set and, as rows are iterated, keeps track
 * of the largest value seen in the specified key column.
 */

public class MaxRowResultSet implements ResultCursor {
	
	// Key Info
	private int keyIndex = -1;
	/**
	 * Default used when no key column is found. In that case keyIndex stays -1 and no tracking
	 * happens.
	 */
	private int keyType = Types.TIMESTAMP;
	private Object best;
	
	// delegate items
	private ResultCursor delegate;
	private KeyColumnInfo columnInfo;
	private ColumnMetadata[] columns;
	
	
	public MaxRowResultSet(ResultCursor delegate, KeyColumnInfo columnInfo) 
	throws Exception {
		this.delegate = delegate;
		this.columnInfo = columnInfo;
		
		// Must run in this order, because resolveKeyType reads the keyIndex that findKeyColumn
		// sets.
		findKeyColumn();		
		resolveKeyType();
		
	}
	
	@Override
	public boolean hasRows() throws Exception {
		return delegate.hasRows();
	}

	@Override
	public boolean nextRow() throws Exception {
		
		boolean moreRows = delegate.nextRow();
		
		// Tracks only when a key column was found and the advance actually produced a row.
		if (keyIndex > -1 && moreRows) {
		
			Object keyValue = delegate.getObject(keyIndex);
			
			updateBest(keyValue);	
			
		}
		
		
		return moreRows;
	}

	@Override
	public boolean isNullColumn(int columnIndex) 
	throws Exception {
		return delegate.isNullColumn(columnIndex);
	}

	@Override
	public void close() 
	throws Exception {
		delegate.close();
	}

	@Override
	public ColumnMetadata[] getColumns() 
	throws Exception {
		
		// Column metadata is fetched once and then cached.
		if (columns ==  null) {
			columns = delegate.getColumns();
		}
		
		return columns;
	}

	@Override
	public Object getObject(int columnIndex) 
	throws Exception {
		return delegate.getObject(columnIndex);
	}

	@Override
	public Object getObjectAt(int rowIndex, int columnIndex) 
	throws Exception {
		return delegate.getObjectAt(rowIndex, columnIndex);
	}

	@Override
	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	@Override
	public int getRowCount() throws Exception {
		return delegate.getRowCount();
	}

	@Override
	public void addListener(ResultListener listener) {
		delegate.addListener(listener);
	}

	// -------------------------
	//  Public
	// -------------------------
	
	
	/**
	 * Gets the largest key value seen so far.
	 * 
	 * @return Object
	 */
	public Object getBest() {
		return best;
	}

	// -------------------------
	//  Private
	// -------------------------
	
	private void resolveKeyType() throws Exception {
		if (keyIndex > -1) {
			ColumnMetadata[] columns = delegate.getColumns();
			
			keyType = columns[keyIndex].getSqlType();
		}
	}
	
	/**
	 * Finds the key column by comparing the name to the key column
	 * name specified by the user.
	 * 
	 * @throws Exception
	 */
	private void findKeyColumn() throws Exception {
		
		ColumnMetadata[] columns = delegate.getColumns();
		
		// The first matching column wins. For each column the system label is tried before the
		// column name.
		for (int i = 0; i < columns.length; ++i) {
			
			// Check the system label first, then the column name
			if (columns[i].getSystemLabel() != null) {
			
				if (StringUtil.namesEqual(this.columnInfo.columnName, columns[i].getSystemLabel()) ) {
					keyIndex = i;
					break;
				}
					
			}
			
			if (StringUtil.namesEqual(this.columnInfo.columnName, columns[i].getName()) ) {
				keyIndex = i;
				break;
			}
			
		}
	}
	
	/**
	 * Updates the best key value so far.
	 * 
	 * @param value Object
	 * @throws ScriptException
	 */
	private void updateBest(Object value) throws ScriptException {
		
		// Null keys never replace or clear the best value.
		if (value == null) {
			return;
		}
		
		if (keyType == Types.DATE) {
			value = DateValue.fromSqlDate((Date)value);
		} else if (value instanceof Timestamp) {
			value = new TimestampValue((Timestamp)value);
		}
		
		// The first non-null key always becomes the best value, whatever its type.
		if (best == null) {
			best = value;
			return;
		}
		
		// For key types not listed below, best stays at the first non-null value seen.
		if (keyType == Types.TIMESTAMP) {
			
			if (((TimestampValue)value).compareTo((TimestampValue)best) > 0 ) {
				best = value;
			}
			
		} else if (keyType == Types.DATE) {
			
			if (((DateValue)value).compareTo((DateValue)best) > 0 ) {
				best = value;
			}
			
		} else if (keyType == Types.BIGINT) {
			if (((Long)value) > ((Long)best) ) {
				best = value;
			}
		} else if (keyType == Types.INTEGER) {
			if (((Integer)value) > ((Integer)best) ) {
				best = value;
			}
		} else if (keyType == Types.VARCHAR) {
			
			String v = (String)value;
			String b = (String)best;
			
			// Hex strings of equal length compare lexically; otherwise compare as numbers
			if (v.startsWith("0x") && b.startsWith("0x")) {
				// For example, "0x1A" replaces "0x0F", but "0x100" never replaces "0xFF" because
				// their lengths differ.
				if (v.length() == b.length() && v.compareTo(b) > 0) {
					best = value;
				}
			} else if (StringUtil.isLong(v) && StringUtil.isLong(b) && StringUtil.parseLong(v, Long.MIN_VALUE) > StringUtil.parseLong(b, Long.MIN_VALUE)) {
				best = value;
			}
		}
		
	}
}
