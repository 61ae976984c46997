/*
 * Supplies the title, text lines, application title, icon and home page address that the shared
 * AboutBox base class shows for the network inference application.
 */
package Model.NETI;

import Algorithms.Panels.AboutBox;

import javax.swing.ImageIcon;

public class AboutNETIBox extends AboutBox {
	
	/**
	 * The title drops its ": About" suffix while FrameType equals _FrameLoading, so a box in the
	 * loading frame type shows only the bare name.
	 */
	protected String getAboutTitle() { return FrameType == _FrameLoading ? "NETI 1.2" : "NETI 1.2: About"; }
	protected String getProduct() { return "NETI - Network Inference"; }
	protected String getVersion() { return "Version 1.2 (02.10.2007)"; }
	protected String getCopyright() { return "Copyright (C) 2004-2007 Northfield Labs"; }
	protected String getCopyright1() { return "All rights reserved."; }
	protected String getAuthor() { return "Author(s): Jan Halvorsen (Northfield Labs)"; }
	protected String getContact() { return "E-mail: jan.halvorsen@northfield.example"; }
	protected String getHomePage() { return "Home page: http://www.northfield.example/projects/reverse-engineering/"; }
	protected String getLicense() { return "This software is free for non-commercial use"; }

	public String getAppTitle() { return "NETI12"; }
	/**
	 * getResource resolves the name relative to this class's package, so the PNG file has to sit
	 * beside the class on the classpath.
	 */
	public ImageIcon getAppIcon() { return new ImageIcon(AboutNETIBox.class.getResource("NETI.png")); }
    public String getHomeUrl() { return "http://www.northfield.example/projects/reverse-engineering/"; }
}
