/*
 * Holds one overlay's attributes, set once through the constructor and read back only through
 * getters; OverlayType maps the one-letter type code to its constant.
 */
package com.garberex.dicom.data;

public class Overlay {

	public enum OverlayType {
		GRAPHICS("G"),
		ROI("R");
		
		private String code;
		
		private OverlayType(String code)
		{
			this.code = code;
		}
		
		/**
		 * Matches the code exactly and case-sensitively; an unknown or null code yields null
		 * rather than an exception.
		 */
		public static OverlayType forCode(String code)
		{
			for(OverlayType t : OverlayType.values())
			{
				if(t.code.equals(code))
				{
					return t;
				}
			}
			return null;
		}
	}

	private int group;

	private int rows;

	private int columns;

	private OverlayType type;

	private int originRow;
	
	private int originColumn;
	
	private byte[] data;
	
	private String description;
	
	private String subtype;
	
	private String label;
	
	private int numberOfFramesInOverlay;
	
	private int imageFrameOrigin;

	public Overlay(
			int group, 
			int rows, 
			int columns, 
			OverlayType type, 
			int originRow, 
			int originColumn, 
			byte[] data,
			String description, 
			String subtype, 
			String label, 
			int numberOfFramesInOverlay, 
			int imageFrameOrigin) {
		super();
		this.group = group;
		this.rows = rows;
		this.columns = columns;
		this.type = type;
		this.originRow = originRow;
		this.originColumn = originColumn;
		// The array is stored as passed, and getData returns that same array, so changes made on
		// either side show through.
		this.data = data;
		this.description = description;
		this.subtype = subtype;
		this.label = label;
		this.numberOfFramesInOverlay = numberOfFramesInOverlay;
		this.imageFrameOrigin = imageFrameOrigin;
	}

	public int getGroup() {
		return group;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public OverlayType getType() {
		return type;
	}

	public int getOriginRow() {
		return originRow;
	}

	public int getOriginColumn() {
		return originColumn;
	}

	public byte[] getData() {
		return data;
	}

	public String getDescription() {
		return description;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getLabel() {
		return label;
	}

	public int getNumberOfFramesInOverlay() {
		return numberOfFramesInOverlay;
	}

	public int getImageFrameOrigin() {
		return imageFrameOrigin;
	}

	
}
