package Model.NETI;

import Algorithms.Panels.AboutBox;

import javax.swing.ImageIcon;

/**
 * About box for the simulator. It shares AboutNETIBox's text lines but has its own title, product
 * name, application title and icon, and no home page link.
 */
public class AboutSimNETIBox extends AboutBox {
	
	protected String getAboutTitle() { return "Simulator NETI: About"; }
	protected String getProduct() { return "Simulator NETI"; }
	protected String getVersion() { return "Version 1.2 (02.10.2007)"; }
	protected String getCopyright() { return "Copyright (C) 2004-2007 Northfield Labs"; }
	protected String getCopyright1() { return "All rights reserved."; }
	protected String getAuthor() { return "Author(s): Jan Halvorsen (Northfield Labs)"; }
	protected String getContact() { return "E-mail: jan.halvorsen@northfield.example"; }
	protected String getHomePage() { return "Home page: http://www.northfield.example/projects/reverse-engineering/"; }
	protected String getLicense() { return "This software is free for non-commercial use"; }

	public String getAppTitle() { return "Simulator NETI"; }
	/**
	 * The icon is looked up relative to this class's package, so SimNETI.png must be packaged next
	 * to this class.
	 */
	public ImageIcon getAppIcon() { return new ImageIcon(AboutSimNETIBox.class.getResource("SimNETI.png")); }
}
