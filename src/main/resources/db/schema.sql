-- Schema of the belroria database (MariaDB/MySQL, run with lower_case_table_names=1).
-- Loaded by bin/db-setup.sh; every statement may run again on an existing database.

CREATE TABLE IF NOT EXISTS BOOKINFO (
	TEXTCODE varchar(50) NOT NULL PRIMARY KEY,
	IS_CONTROLLED bool DEFAULT FALSE,
	SHOWEVENS bool DEFAULT TRUE,
	STATIC_INDEX_WRITTEN datetime
);

-- thinkwell, sitemap: TW_TOC, TW_VIDEOS, TW_SAMPLES, hm_videos, CATEGORIES
-- TW_TOC is the video table of contents: level 1 = subject, 2 = section, 3 = group; the videos of a
-- group point at it by parent_id. Sets are the rows of one group with the same set_number.
CREATE TABLE IF NOT EXISTS TW_TOC (
	id int NOT NULL PRIMARY KEY,
	level int NOT NULL,
	subject varchar(100) NOT NULL,
	parent_id int NOT NULL DEFAULT 0,
	title varchar(255) NOT NULL,
	hm_subject varchar(100)
);
CREATE TABLE IF NOT EXISTS TW_VIDEOS (
	vkey int NOT NULL PRIMARY KEY,
	parent_id int NOT NULL,
	set_number int NOT NULL,
	video_number int NOT NULL,
	title varchar(255) NOT NULL,
	online int NOT NULL DEFAULT 1,
	runtime varchar(20) DEFAULT ''
);
CREATE TABLE IF NOT EXISTS TW_SAMPLES (
	sid int NOT NULL PRIMARY KEY,
	vkey int NOT NULL
);
-- rows imported by thinkwell.ThinkwellParser: v = video number, subject/l1/l2 = the three TOC levels, l3 = video title
CREATE TABLE IF NOT EXISTS hm_videos (
	v int NOT NULL,
	subject varchar(100) NOT NULL DEFAULT '',
	l1 varchar(255) NOT NULL DEFAULT '',
	l2 varchar(255) NOT NULL DEFAULT '',
	l3 varchar(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS CATEGORIES (
	category varchar(100) NOT NULL PRIMARY KEY,
	is_default int NOT NULL DEFAULT 0
);
INSERT IGNORE INTO CATEGORIES (category) VALUES ('Calculus'), ('Pre-Algebra'), ('Algebra');
INSERT IGNORE INTO TW_TOC (id, level, subject, parent_id, title, hm_subject) VALUES
	(1, 1, 'Calculus', 0, 'Calculus', 'Calculus'),
	(2, 2, 'Calculus', 1, 'Limits', 'Calculus'),
	(3, 3, 'Calculus', 2, 'Limits at Infinity', 'Calculus'),
	(4, 1, 'Pre-Algebra', 0, 'Pre-Algebra', 'Pre-Algebra'),
	(5, 2, 'Pre-Algebra', 4, 'Fractions', 'Pre-Algebra'),
	(6, 3, 'Pre-Algebra', 5, 'Adding Fractions', 'Pre-Algebra'),
	(7, 1, 'Algebra', 0, 'Algebra', 'Algebra'),
	(8, 2, 'Algebra', 7, 'Linear Equations', 'Algebra'),
	(9, 3, 'Algebra', 8, 'Slope', 'Algebra');
INSERT IGNORE INTO TW_VIDEOS (vkey, parent_id, set_number, video_number, title, online, runtime) VALUES
	(1, 3, 101, 101, 'Evaluating Limits at Infinity', 1, '5:10'),
	(2, 3, 101, 102, 'Evaluating Limits at Infinity', 1, '4:05'),
	(3, 3, 103, 103, 'Horizontal Asymptotes', 1, '6:20'),
	(4, 6, 201, 201, 'Adding Fractions with Like Denominators', 1, '3:45'),
	(5, 6, 201, 202, 'Adding Fractions with Like Denominators', 1, '2:30'),
	(6, 6, 203, 203, 'Adding Fractions with Unlike Denominators', 0, '4:10'),
	(7, 9, 301, 301, 'Finding the Slope of a Line', 1, '5:00'),
	(8, 9, 301, 302, 'Finding the Slope of a Line', 1, '3:15'),
	(9, 9, 303, 303, 'Slope-Intercept Form', 1, '4:40');
INSERT IGNORE INTO TW_SAMPLES (sid, vkey) VALUES (1, 3), (2, 9);

-- inmh: inmh_map, inmh_range, inmh_range_map, inmh_link, inmh_assessment, BOOK_TOC
-- inmh_map: one row per solution guid and help file (loaded from .inmh files by inmh.INeedMoreHelpIndex);
-- range is the help reference's range ("book,chapters,sections,problem set,problem numbers").
CREATE TABLE IF NOT EXISTS inmh_map (
	file varchar(255) NOT NULL,
	title varchar(255),
	guid varchar(255) NOT NULL,
	`range` varchar(255),
	KEY inmh_map_guid (guid),
	KEY inmh_map_file (file)
);
CREATE TABLE IF NOT EXISTS inmh_range (
	`range` varchar(255) NOT NULL,
	textcode varchar(50),
	KEY inmh_range_textcode (textcode)
);
CREATE TABLE IF NOT EXISTS inmh_range_map (
	`range` varchar(255) NOT NULL,
	file varchar(255) NOT NULL,
	KEY inmh_range_map_range (`range`)
);
-- resources linked to a help file (loaded from .inmh_link files by inmh.link.HelpReferenceLinks);
-- link_type is video, activity, workbook or cmextra
CREATE TABLE IF NOT EXISTS inmh_link (
	file varchar(255) NOT NULL,
	link_type varchar(20) NOT NULL,
	link_key varchar(255) NOT NULL,
	link_title varchar(255),
	KEY inmh_link_file (file)
);
-- loaded from .inmh_assessment uploads (file TAB range per line)
CREATE TABLE IF NOT EXISTS inmh_assessment (
	file varchar(255) NOT NULL,
	`range` varchar(255)
);
-- table of contents of a book: level 1 = book, 2 = chapter, 3 = section (parent = id of the level above)
CREATE TABLE IF NOT EXISTS BOOK_TOC (
	ID int NOT NULL PRIMARY KEY,
	TEXTCODE varchar(50) NOT NULL,
	LEVEL int NOT NULL,
	PARENT int NOT NULL DEFAULT 0,
	TITLE_NUMBER int NOT NULL DEFAULT 0,
	TITLE varchar(255) NOT NULL,
	KEY book_toc_textcode (TEXTCODE)
);

-- generic, packager: GT_CONFIG (BOOK_TOC is in the inmh section)
-- one row per generic textbook site: name = output folder / package name, textcode = the book in
-- BOOK_TOC and SOLUTIONS, template = folder under /gt/templates (null = generic)
CREATE TABLE IF NOT EXISTS GT_CONFIG (
	NAME varchar(100) NOT NULL PRIMARY KEY,
	TEXTCODE varchar(50) NOT NULL,
	TITLE varchar(255) NOT NULL,
	TEMPLATE varchar(100),
	IS_ACTIVE int NOT NULL DEFAULT 1
);

-- search, keyword, nettrekker: SOLUTIONS, RESOURCE_KEYWORDS, SOLUTION_RESOURCES (+ BOOKINFO.SOLUTIONS_HAVE_STATEMENT)
-- SOLUTIONS: one row per solution; PROBLEMINDEX is the GUID book_chapter_section_set_problem_page.
-- MATCH_COUNT is the number of review resources its text matched (keyword.ResourceKeyWordUtils).
CREATE TABLE IF NOT EXISTS SOLUTIONS (
	PROBLEMINDEX varchar(100) NOT NULL PRIMARY KEY,
	BOOKTITLE varchar(50) NOT NULL,
	CHAPTERTITLE varchar(50),
	SECTIONTITLE varchar(50),
	PROBLEMSET varchar(50),
	PROBLEMNUMBER varchar(50),
	PAGENUMBER int DEFAULT 0,
	INPUTTER varchar(50),
	LOADORDER int DEFAULT 0,
	ACTIVE int DEFAULT 1,
	SOLUTIONXML longtext,
	CREATEDATE datetime,
	PROCESSDATE datetime,
	STATIC_WRITTEN datetime,
	MATCH_COUNT int NOT NULL DEFAULT 0,
	KEY solutions_booktitle (BOOKTITLE)
);
-- books whose solutions carry their problem statements go into the solutions search index
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS SOLUTIONS_HAVE_STATEMENT int NOT NULL DEFAULT 0;
-- review resources and their keywords: comma-separated regular expressions matched against the
-- solution's text; resource_type is video (resource_path = TW_VIDEOS.video_number) or review.
CREATE TABLE IF NOT EXISTS RESOURCE_KEYWORDS (
	RESOURCE_ID int NOT NULL PRIMARY KEY,
	RESOURCE_TITLE varchar(255) NOT NULL,
	RESOURCE_TYPE varchar(20) NOT NULL,
	RESOURCE_PATH varchar(255),
	RESOURCE_KEYWORDS text,
	MATCH_COUNT int NOT NULL DEFAULT 0
);
-- the resources matched to each solution (rebuilt by keyword.ResourceKeyWordManager -resource_id=N)
CREATE TABLE IF NOT EXISTS SOLUTION_RESOURCES (
	PROBLEMINDEX varchar(100) NOT NULL,
	RESOURCE_ID int NOT NULL,
	KEYWORD_SEQUENCE varchar(255),
	KEY solution_resources_pid (PROBLEMINDEX),
	KEY solution_resources_rid (RESOURCE_ID)
);
INSERT IGNORE INTO RESOURCE_KEYWORDS (RESOURCE_ID, RESOURCE_TITLE, RESOURCE_TYPE, RESOURCE_PATH, RESOURCE_KEYWORDS) VALUES
	(1, 'Finding the Slope of a Line', 'video', '301', 'slope, rise over run'),
	(2, 'Adding Fractions with Like Denominators', 'video', '201', 'common denominator, add(ing)? fractions'),
	(3, 'Limits at Infinity', 'video', '103', 'limits? at infinity, horizontal\\s+asymptote'),
	(4, 'Solving Linear Equations', 'review', '/belroria_help/linear_equations.html', 'solve for x, linear equation');

-- root, solution, tutor: SOLUTIONIMAGES, SOLUTIONCOMMENTS, SOLUTIONCOMMENTS_USER, BOOKINFO (columns), BOOKINFO_CATEGORIES,
-- CATEGORY_CONTENT, TUTOR_PROPERTIES, HOTMATHACCESS, CATAGORIES, ADVERTISEMENTS, MESSAGES, USERTRACK, SCHOOLS,
-- HOTMATHSUBSCRIBERS (SOLUTIONS is in the search section, CATEGORIES in the thinkwell section)
CREATE TABLE IF NOT EXISTS SOLUTIONIMAGES (
	PROBLEMINDEX varchar(100) NOT NULL,
	IMAGENAME varchar(255) NOT NULL,
	IMAGE mediumblob,
	KEY solutionimages_name (IMAGENAME),
	KEY solutionimages_pid (PROBLEMINDEX)
);
-- one editor's comment per solution (saved by the /system servlet)
CREATE TABLE IF NOT EXISTS SOLUTIONCOMMENTS (
	PROBLEMINDEX varchar(100) NOT NULL,
	COMMENTS text,
	COMMENTDATE date,
	KEY solutioncomments_pid (PROBLEMINDEX)
);
-- comments sent by users, any number per solution
CREATE TABLE IF NOT EXISTS SOLUTIONCOMMENTS_USER (
	COMMENTID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PROBLEMINDEX varchar(100) NOT NULL,
	USERINFO varchar(255),
	COMMENTS text,
	COMMENTDATE date
);
-- FEATURES: 'name=text|name=text' (Availability, Free, Calculator, ...); INDEX_TYPE: gt, bookindex or booklist;
-- SOLUTION_LINK: the BOOKTITLE pattern of its solutions; tutor_title: PROBLEM_SET_PAGE, CHAPTER_SECTION_PROBLEM
-- or PROBLEMSET_PROBLEM; loadorder > 0 lists the book in its categories
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS TEXTNAME varchar(255);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS AUTHOR varchar(255);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS PUBLISHER varchar(255);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS EDITION varchar(50);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS COPYRIGHT varchar(50);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS IMAGEFILE varchar(255);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS THUMBNAIL varchar(255);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS COMMENTS text;
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS SOLUTION_LINK varchar(100);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS FEATURES varchar(1000) DEFAULT '';
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS INDEX_TYPE varchar(20) DEFAULT 'bookindex';
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS TUTOR_TEMPLATE varchar(255);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS grade_level int DEFAULT 0;
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS tutor_title varchar(50);
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS loadorder int DEFAULT 0;
CREATE TABLE IF NOT EXISTS BOOKINFO_CATEGORIES (
	textcode varchar(50) NOT NULL,
	category varchar(100) NOT NULL,
	loadorder int DEFAULT 0,
	PRIMARY KEY (textcode, category)
);
-- texts of a category shown with its books (tag = name of the text)
CREATE TABLE IF NOT EXISTS CATEGORY_CONTENT (
	category varchar(100) NOT NULL,
	tag varchar(100) NOT NULL,
	content text,
	PRIMARY KEY (category, tag)
);
CREATE TABLE IF NOT EXISTS TUTOR_PROPERTIES (
	TEXTCODE varchar(50) NOT NULL PRIMARY KEY,
	tutor_side varchar(255),
	tutor_header varchar(255),
	tutor_footer varchar(255)
);
CREATE TABLE IF NOT EXISTS HOTMATHACCESS (
	accesskey varchar(50) NOT NULL PRIMARY KEY,
	password varchar(50) NOT NULL,
	startpage varchar(255),
	isbeta int DEFAULT 0,
	isadministrator int DEFAULT 0
);
-- the subject menus of each kind of user
CREATE TABLE IF NOT EXISTS CATAGORIES (
	USERTYPE varchar(50) NOT NULL,
	Catagory varchar(100) NOT NULL,
	label varchar(255),
	available int DEFAULT 1,
	LOADORDER int DEFAULT 0,
	PRIMARY KEY (USERTYPE, Catagory)
);
CREATE TABLE IF NOT EXISTS ADVERTISEMENTS (
	ADINDEX varchar(50) NOT NULL PRIMARY KEY,
	ADHTML text,
	ADSIZE varchar(20)
);
-- message of the day: the first row is shown
CREATE TABLE IF NOT EXISTS MESSAGES (
	MESSAGE text
);
-- LOGINDATE is the time of the login in milliseconds
CREATE TABLE IF NOT EXISTS USERTRACK (
	USERNAME varchar(100),
	USERLOCATION varchar(255),
	LOGINDATE bigint
);
CREATE TABLE IF NOT EXISTS SCHOOLS (
	SCHOOL_CODE varchar(50) NOT NULL PRIMARY KEY,
	SCHOOL_NAME varchar(255)
);
-- MEMBERTYPE: length of the membership in months; VIEWCOUNT: solutions viewed; SCHOOLNAME: a SCHOOLS.SCHOOL_CODE
CREATE TABLE IF NOT EXISTS HOTMATHSUBSCRIBERS (
	USERID varchar(100) NOT NULL PRIMARY KEY,
	EMAIL varchar(255),
	CARDEMAIL varchar(255),
	CARDHOLDER varchar(255),
	CARDADDRESS varchar(255),
	CARDCITY varchar(100),
	CARDSTATE varchar(50),
	CARDZIP varchar(20),
	SCHOOLNAME varchar(50),
	STUDENTNAME varchar(255),
	STUDENTZIP varchar(20),
	STUDENTGENDER varchar(10),
	active int DEFAULT 1,
	MAXVIEW int DEFAULT 0,
	VIEWCOUNT int DEFAULT 0,
	MEMBERSTART datetime,
	MEMBERTYPE int DEFAULT 1,
	CREATEDATE datetime,
	UPDATEDATE datetime,
	COMMENTS text
);
INSERT IGNORE INTO BOOKINFO (TEXTCODE, TEXTNAME, AUTHOR, PUBLISHER, EDITION, COPYRIGHT, FEATURES, INDEX_TYPE, IS_CONTROLLED, tutor_title, loadorder)
	VALUES ('sample', 'Sample Problems', 'Belroria', 'Belroria', '1st', '2024', 'Free=', 'bookindex', FALSE, 'PROBLEM_SET_PAGE', 1);
INSERT IGNORE INTO BOOKINFO_CATEGORIES (textcode, category, loadorder) VALUES ('sample', 'Algebra', 1);
INSERT IGNORE INTO SOLUTIONS (PROBLEMINDEX, BOOKTITLE, CHAPTERTITLE, SECTIONTITLE, PROBLEMSET, PROBLEMNUMBER, PAGENUMBER, INPUTTER, LOADORDER, ACTIVE, CREATEDATE, SOLUTIONXML)
	VALUES ('sample_1_1_Exercises_1_10', 'sample', '1', '1', 'Exercises', '1', 10, 'belroria', 1, 1, NOW(),
'<HMSol><problem>
<identification book="sample" chapter="1" section="1" set="Exercises" problemnumber="1" page="10"/>
<inputter name="belroria" compiler_version="1.0"/>
<statement><![CDATA[Solve <i>2x + 3 = 11</i>.]]></statement>
<stepunit><hint><![CDATA[Get the term with <i>x</i> alone on one side.]]></hint></stepunit>
<stepunit><step><![CDATA[Subtract 3 from both sides: <i>2x = 8</i>]]></step></stepunit>
<stepunit><question><![CDATA[What do you divide both sides by?]]></question><guess correct="false"><![CDATA[8]]><response><![CDATA[No: that leaves 1/4 on the left.]]></response></guess><guess correct="true"><![CDATA[2]]><response><![CDATA[Yes: 2 is the coefficient of <i>x</i>.]]></response></guess></stepunit>
<stepunit><step><![CDATA[Divide both sides by 2: <i>x = 4</i>]]></step></stepunit>
</problem></HMSol>');

-- subscriber: SUBSCRIBERS, SUBSCRIBERS_SERVICES, SUBSCRIBERS_SERVICES_PLAN, SUBSCRIBERS_TEMP, HM_SERVICE, TRANSACTIONS,
-- EMAIL_TEMPLATES, SMARTHINKING_SIGNUP, BULK_ID_SETUP, BULK_ID_SETUP_TEMP, PROMOTION_SIGNUP, geo_code_time_zone,
-- geo_location_ip_range, geo_location_info, geoloc_ipaddr_subscriber_restrict
-- status: A active, N inactive, C canceled; type: PS personal, ST school, V/VS video keys, TI special;
-- password of a school (ST) account is its school key; linked_account holds the password of an ST account.
CREATE TABLE IF NOT EXISTS SUBSCRIBERS (
  id VARCHAR(50) NOT NULL PRIMARY KEY,
  password VARCHAR(50),
  date_created DATETIME,
  status VARCHAR(2),
  type VARCHAR(10),
  responsible_name VARCHAR(100),
  responsible_email VARCHAR(100),
  student_email VARCHAR(100),
  student_zip VARCHAR(20),
  comments TEXT,
  school_type VARCHAR(50),
  linked_account VARCHAR(50),
  time_zone_code VARCHAR(5),
  check_geo_location INT DEFAULT 0,
  verified_date DATETIME,
  payment_method VARCHAR(5),
  date_expire DATE,
  referrer VARCHAR(100),
  view_count INT DEFAULT 0,
  KEY subscribers_email (student_email),
  KEY subscribers_password (password)
);
-- staging copies made (dropped and re-created) by subscriber.bulk.BulkIdCreationManager
CREATE TABLE IF NOT EXISTS SUBSCRIBERS_TEMP LIKE SUBSCRIBERS;
CREATE TABLE IF NOT EXISTS BULK_ID_SETUP_TEMP (id VARCHAR(50));
-- one row per subscriber and service name
CREATE TABLE IF NOT EXISTS SUBSCRIBERS_SERVICES (
  subscriber_id VARCHAR(50) NOT NULL,
  service_name VARCHAR(50) NOT NULL,
  date_created DATE,
  status VARCHAR(2),
  date_expire DATE,
  referrer VARCHAR(100),
  usage_count INT DEFAULT 0,
  payment_method VARCHAR(5),
  KEY subscribers_services_id (subscriber_id)
);
-- each plan a subscriber got a service through (amount in whole dollars)
CREATE TABLE IF NOT EXISTS SUBSCRIBERS_SERVICES_PLAN (
  subscriber_id VARCHAR(50) NOT NULL,
  plan_name VARCHAR(100),
  date_created DATE,
  amount INT,
  KEY subscribers_services_plan_id (subscriber_id)
);
-- service definitions (unit_type a number as text, or NULL)
CREATE TABLE IF NOT EXISTS HM_SERVICE (
  service_name VARCHAR(50) NOT NULL PRIMARY KEY,
  service_cost DOUBLE,
  is_metered INT DEFAULT 0,
  unit_size INT DEFAULT 0,
  unit_type VARCHAR(10),
  service_label VARCHAR(100)
);
INSERT IGNORE INTO HM_SERVICE(service_name, service_cost, is_metered, unit_size, unit_type, service_label) VALUES
 ('solution', 29.95, 0, 0, NULL, 'Homework Solutions'),
 ('video_all', 19.95, 0, 0, NULL, 'All Math Videos'),
 ('video_school', 9.95, 0, 0, NULL, 'School Math Videos'),
 ('tutoring', 39.95, 1, 50, '1', 'Live Tutoring'),
 ('catchup', 19.95, 0, 0, NULL, 'Catchup Program'),
 ('solutions_school_one_year', 29.95, 0, 0, NULL, 'Solutions, school (one year)'),
 ('solutions_single_student_one_year', 29.95, 0, 0, NULL, 'Solutions, single student (one year)'),
 ('videos_one_year', 19.95, 0, 0, NULL, 'Videos (one year)');
CREATE TABLE IF NOT EXISTS TRANSACTIONS (
  email VARCHAR(100),
  order_id VARCHAR(50),
  subscriber_id VARCHAR(50),
  comments TEXT,
  trans_date DATE
);
-- mail templates: Velocity text (subscriber mails get sub, serviceSolution, serviceVideo, serviceTutoring,
-- serviceCatchup and accountStatus)
CREATE TABLE IF NOT EXISTS EMAIL_TEMPLATES (
  template_name VARCHAR(100) NOT NULL PRIMARY KEY,
  template_text TEXT,
  template_subject VARCHAR(255)
);
INSERT IGNORE INTO EMAIL_TEMPLATES(template_name, template_subject, template_text) VALUES
 ('Registration', 'Your Belroria account',
 'Thank you for registering with Belroria.\n\nYour login information:\n  Email: $sub.email\n  Password: $sub.password\n  Access code: $sub.id\n\nYour services:\n$accountStatus\n\nLog in with your email and password, or with your access code.\nQuestions? Write to support@tutoring-site.example\n'),
 ('Registration_Catchup', 'Your Belroria Catchup Program account',
 'Thank you for registering for the Belroria Catchup Program.\n\nYour login information:\n  Email: $sub.email\n  Password: $sub.password\n  Access code: $sub.id\n\n#if($serviceCatchup)Catchup Program: $serviceCatchup.statusMessage\n#end\nYour services:\n$accountStatus\n\nQuestions? Write to support@tutoring-site.example\n');
-- prepaid tutoring credentials sold by paypal.smartthinking.SmartThinkingPurchase (free while DATE_ASSIGNED is NULL)
CREATE TABLE IF NOT EXISTS SMARTHINKING_SIGNUP (
  ST_ID INT NOT NULL PRIMARY KEY,
  username VARCHAR(50),
  password VARCHAR(50),
  STATUS VARCHAR(20),
  EMAIL_ASSIGNED VARCHAR(100),
  DATE_ASSIGNED DATETIME
);
-- a range of bulk ids: ID_prefix + ID_start_num .. ID_end_num (inclusive)
CREATE TABLE IF NOT EXISTS BULK_ID_SETUP (
  bid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ID_start_num INT,
  ID_end_num INT,
  ID_prefix VARCHAR(40),
  student_email VARCHAR(100),
  type VARCHAR(10),
  responsible_name VARCHAR(100),
  zip VARCHAR(20),
  school_type VARCHAR(50),
  comments TEXT,
  date_expire VARCHAR(30)
);
CREATE TABLE IF NOT EXISTS PROMOTION_SIGNUP (
  email VARCHAR(100),
  subscriber_id VARCHAR(50),
  promo_type VARCHAR(50),
  date_created DATETIME,
  email_key VARCHAR(200)
);
-- time zone of a state/region code; the weekday access window is 16+add_hour_begin .. 16+add_hour_end (local hours)
CREATE TABLE IF NOT EXISTS geo_code_time_zone (
  geo_code VARCHAR(5) NOT NULL PRIMARY KEY,
  geo_name VARCHAR(100),
  time_zone VARCHAR(50),
  add_hour_begin INT DEFAULT 0,
  add_hour_end INT DEFAULT 0
);
INSERT IGNORE INTO geo_code_time_zone(geo_code, geo_name, time_zone, add_hour_begin, add_hour_end) VALUES
 ('AL','Alabama','America/Chicago',-8,0), ('AK','Alaska','America/Anchorage',-8,0), ('AZ','Arizona','America/Phoenix',-8,0),
 ('AR','Arkansas','America/Chicago',-8,0), ('CA','California','America/Los_Angeles',-8,0), ('CO','Colorado','America/Denver',-8,0),
 ('CT','Connecticut','America/New_York',-8,0), ('DE','Delaware','America/New_York',-8,0), ('DC','District of Columbia','America/New_York',-8,0),
 ('FL','Florida','America/New_York',-8,0), ('GA','Georgia','America/New_York',-8,0), ('HI','Hawaii','Pacific/Honolulu',-8,0),
 ('ID','Idaho','America/Boise',-8,0), ('IL','Illinois','America/Chicago',-8,0), ('IN','Indiana','America/Indiana/Indianapolis',-8,0),
 ('IA','Iowa','America/Chicago',-8,0), ('KS','Kansas','America/Chicago',-8,0), ('KY','Kentucky','America/New_York',-8,0),
 ('LA','Louisiana','America/Chicago',-8,0), ('ME','Maine','America/New_York',-8,0), ('MD','Maryland','America/New_York',-8,0),
 ('MA','Massachusetts','America/New_York',-8,0), ('MI','Michigan','America/Detroit',-8,0), ('MN','Minnesota','America/Chicago',-8,0),
 ('MS','Mississippi','America/Chicago',-8,0), ('MO','Missouri','America/Chicago',-8,0), ('MT','Montana','America/Denver',-8,0),
 ('NE','Nebraska','America/Chicago',-8,0), ('NV','Nevada','America/Los_Angeles',-8,0), ('NH','New Hampshire','America/New_York',-8,0),
 ('NJ','New Jersey','America/New_York',-8,0), ('NM','New Mexico','America/Denver',-8,0), ('NY','New York','America/New_York',-8,0),
 ('NC','North Carolina','America/New_York',-8,0), ('ND','North Dakota','America/Chicago',-8,0), ('OH','Ohio','America/New_York',-8,0),
 ('OK','Oklahoma','America/Chicago',-8,0), ('OR','Oregon','America/Los_Angeles',-8,0), ('PA','Pennsylvania','America/New_York',-8,0),
 ('RI','Rhode Island','America/New_York',-8,0), ('SC','South Carolina','America/New_York',-8,0), ('SD','South Dakota','America/Chicago',-8,0),
 ('TN','Tennessee','America/Chicago',-8,0), ('TX','Texas','America/Chicago',-8,0), ('UT','Utah','America/Denver',-8,0),
 ('VT','Vermont','America/New_York',-8,0), ('VA','Virginia','America/New_York',-8,0), ('WA','Washington','America/Los_Angeles',-8,0),
 ('WV','West Virginia','America/New_York',-8,0), ('WI','Wisconsin','America/Chicago',-8,0), ('WY','Wyoming','America/Denver',-8,0),
 ('PR','Puerto Rico','America/Puerto_Rico',-8,0), ('VI','Virgin Islands','America/St_Thomas',-8,0), ('GU','Guam','Pacific/Guam',-8,0),
 ('NF','Newfoundland','America/St_Johns',-8,0),
 ('XX','Unknown','America/Los_Angeles',-8,0), ('YY','Unknown (no time zone)','America/Los_Angeles',-8,0), ('ZZ','Unknown','America/Los_Angeles',-8,0);
-- IP ranges (IPv4 as numbers, bounds inclusive) and their locations, loaded by util.geolocation.dao.GeoLocationDao load
CREATE TABLE IF NOT EXISTS geo_location_ip_range (
  begin_ip BIGINT NOT NULL,
  end_ip BIGINT NOT NULL,
  loc_id INT NOT NULL,
  KEY geo_location_ip_range_begin (begin_ip, end_ip)
);
CREATE TABLE IF NOT EXISTS geo_location_info (
  loc_id INT NOT NULL,
  country_code VARCHAR(5),
  state_or_region VARCHAR(10),
  city VARCHAR(100),
  postal_code VARCHAR(20),
  latitude VARCHAR(20),
  longitude VARCHAR(20),
  update_date DATE,
  KEY geo_location_info_loc (loc_id)
);
-- allow (is_restricted=0) or deny (1) an IP for one subscriber, or for all when subscriber_id is NULL
CREATE TABLE IF NOT EXISTS geoloc_ipaddr_subscriber_restrict (
  ip_addr VARCHAR(45) NOT NULL,
  subscriber_id VARCHAR(50),
  is_restricted INT DEFAULT 0,
  expires_date DATETIME,
  KEY geoloc_ipaddr_restrict_ip (ip_addr)
);

-- inmh: BOOKINFO.category (the book selector of inmh.DWRAccess.getSearchBooks filters BOOKINFO by category)
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS category varchar(100);

-- echo2: BOOKINFO (column) -- the Solution Explorer lists the books with their publishing date
ALTER TABLE BOOKINFO ADD COLUMN IF NOT EXISTS PUBDATE varchar(50);

-- collab: RT_SESSION, RT_SESSION_KEYS, RT_SESSION_MESSAGES, RT_SESSION_RESOURCE, RT_CLUB_MEMBER, RT_CLUB_HELPER,
-- RT_NOTIFICATION, RT_TUTOR_REQUEST, RT_SECURITY_RESTRICTION, FB_USERS
CREATE TABLE IF NOT EXISTS RT_SESSION (
	sid INT AUTO_INCREMENT PRIMARY KEY,
	client_id varchar(100),
	subscriber_id varchar(100),
	problemindex varchar(255),
	user_name varchar(100),
	create_time datetime,
	comments text,
	is_active int NOT NULL DEFAULT 1
);
-- the human readable session keys: a pool of free keys (sid NULL), a claimed key holds its session's sid (-1 once
-- the session is invalidated)
CREATE TABLE IF NOT EXISTS RT_SESSION_KEYS (
	sid_key varchar(50) NOT NULL PRIMARY KEY,
	sid int,
	KEY rt_session_keys_sid (sid)
);
CREATE TABLE IF NOT EXISTS RT_SESSION_MESSAGES (
	mid INT AUTO_INCREMENT PRIMARY KEY,
	sid int NOT NULL,
	cid varchar(100),
	message_time datetime,
	message_time_with_mills bigint,
	user_name varchar(100),
	message text,
	pointer_xy varchar(255),
	message_location text,
	problemindex varchar(255),
	step int,
	equation_resource int,
	KEY rt_session_messages_sid (sid),
	KEY rt_session_messages_cid (cid)
);
CREATE TABLE IF NOT EXISTS RT_SESSION_RESOURCE (
	resource_id INT AUTO_INCREMENT PRIMARY KEY,
	resource_image mediumblob,
	resource_source text,
	resource_html text,
	resource_message text,
	resource_time datetime
);
CREATE TABLE IF NOT EXISTS RT_CLUB_MEMBER (
	client_id varchar(100) NOT NULL PRIMARY KEY,
	email varchar(255),
	first varchar(100),
	last varchar(100),
	nickname varchar(100),
	password varchar(100),
	private_session varchar(100),
	validated int NOT NULL DEFAULT 0,
	last_activity datetime,
	subscriber_id varchar(100),
	create_date datetime,
	KEY rt_club_member_subscriber (subscriber_id)
);
CREATE TABLE IF NOT EXISTS RT_CLUB_HELPER (
	client_id varchar(100) NOT NULL PRIMARY KEY,
	is_active int NOT NULL DEFAULT 0,
	restriction_subject varchar(255),
	restriction_book varchar(50),
	restriction_subid varchar(100),
	restriction_code varchar(100),
	message_active varchar(255),
	message_inactive varchar(255),
	queue_load_order int NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS RT_NOTIFICATION (
	nid INT AUTO_INCREMENT PRIMARY KEY,
	client_id_2_notify varchar(100),
	sid_of_changed int,
	sid_key_of_changed varchar(50),
	client_id_of_notifier varchar(100),
	user_name_of_notifier varchar(100),
	notification_time datetime,
	message_type varchar(20),
	minute_of_day int,
	retrieved int NOT NULL DEFAULT 0,
	KEY rt_notification_client (client_id_2_notify)
);
CREATE TABLE IF NOT EXISTS RT_TUTOR_REQUEST (
	request_id INT AUTO_INCREMENT PRIMARY KEY,
	subscriber_id varchar(100),
	client_id varchar(100),
	user_name varchar(100),
	password varchar(100),
	category varchar(255),
	book_title varchar(255),
	location_info text,
	special_code varchar(100),
	active int NOT NULL DEFAULT 1,
	assigned_session varchar(100),
	sid_key varchar(50),
	request_time datetime,
	helper_queue varchar(255),
	request_check datetime
);
-- client addresses (prefixes) the collaboration servlet refuses
CREATE TABLE IF NOT EXISTS RT_SECURITY_RESTRICTION (
	address_deny varchar(100) NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS FB_USERS (
	client_id varchar(100) NOT NULL PRIMARY KEY,
	fb_uid bigint
);
-- the pool of free session keys: math1000 .. math1999
INSERT IGNORE INTO RT_SESSION_KEYS (sid_key)
	WITH RECURSIVE n (i) AS (SELECT 1000 UNION ALL SELECT i + 1 FROM n WHERE i < 1999)
	SELECT CONCAT('math', i) FROM n;
-- the demo session copied by /chat/demo
INSERT IGNORE INTO RT_SESSION (sid, client_id, subscriber_id, problemindex, user_name, create_time, comments, is_active)
	VALUES (1, 'hm_client_demo', '', 'sample_1_1_Exercises_1_10', 'Tutor', NOW(), 'Demo session', 1);
INSERT IGNORE INTO RT_SESSION_KEYS (sid_key, sid) VALUES ('chat_demo_1', 1);
INSERT IGNORE INTO RT_SESSION_MESSAGES (mid, sid, cid, message_time, message_time_with_mills, user_name, message, message_location, problemindex, step) VALUES
	(1, 1, 'hm_client_demo', NOW(), 1262340000000, 'Tutor', 'Hi! Which step of this problem is giving you trouble?',
		'{"type":"solution","locationString1":"sample_1_1_Exercises_1_10","locationInt1":1}', 'sample_1_1_Exercises_1_10', 1),
	(2, 1, 'hm_client_demo_student', NOW(), 1262340060000, 'Student', 'Why is x = 2 in the second step?',
		'{"type":"solution","locationString1":"sample_1_1_Exercises_1_10","locationInt1":2}', 'sample_1_1_Exercises_1_10', 2),
	(3, 1, 'hm_client_demo', NOW(), 1262340120000, 'Tutor', 'Subtract 3 from both sides: 2x + 3 = 7 gives 2x = 4, so x = 2.',
		'{"type":"solution","locationString1":"sample_1_1_Exercises_1_10","locationInt1":2}', 'sample_1_1_Exercises_1_10', 2);

-- chart, subscriber/stats, htc: STATS_SOLUTIONS, solution_textcode_stats, solution_problemindex_stats, htc_school, app_user,
-- EMAIL_CAMPAIGN, EMAIL_CAMPAIGN_ADDRESSES
-- one row per solution view (USERID = SUBSCRIBERS.id); read by chart.UsageDataSet, htc.UsageReport and UsageStatsWriter -only_new
CREATE TABLE IF NOT EXISTS STATS_SOLUTIONS (
	USERID varchar(50) NOT NULL,
	PROBLEMINDEX varchar(100) NOT NULL,
	ENTRY_DATE datetime NOT NULL,
	KEY stats_solutions_user (USERID, ENTRY_DATE)
);
-- views per subscriber, book and day (read by the chart servlets and SolutionTextcodeStatsDao)
CREATE TABLE IF NOT EXISTS solution_textcode_stats (
	subscriber_id varchar(50) NOT NULL,
	textcode varchar(50) NOT NULL,
	entry_date date NOT NULL,
	view_count int NOT NULL DEFAULT 0,
	KEY solution_textcode_stats_sub (subscriber_id, entry_date)
);
-- views per subscriber, solution and day (read by subscriber.stats.UserStats)
CREATE TABLE IF NOT EXISTS solution_problemindex_stats (
	SUBSCRIBER_ID varchar(50) NOT NULL,
	PROBLEMINDEX varchar(100) NOT NULL,
	ENTRY_DATE date NOT NULL,
	VIEW_COUNT int NOT NULL DEFAULT 0,
	KEY solution_problemindex_stats_sub (SUBSCRIBER_ID, ENTRY_DATE)
);
-- the school (school_id) of a school subscriber (type 'ST') and the school's users (teachers) who get its usage report
CREATE TABLE IF NOT EXISTS htc_school (
	subscriber_id varchar(50) NOT NULL,
	school_id int NOT NULL,
	KEY htc_school_sub (subscriber_id)
);
CREATE TABLE IF NOT EXISTS app_user (
	email varchar(100) NOT NULL,
	school_id int NOT NULL,
	KEY app_user_school (school_id)
);
-- bulk e-mail campaigns (util.BulkEmailCampaign): the campaign and one row per address (text and subject
-- fall back to the campaign's when empty; is_sent/sent_date/MESSAGE are written when it is sent)
CREATE TABLE IF NOT EXISTS EMAIL_CAMPAIGN (
	campaign varchar(100) NOT NULL PRIMARY KEY,
	description varchar(255),
	email_subject varchar(255),
	email_text text,
	email_from varchar(100)
);
CREATE TABLE IF NOT EXISTS EMAIL_CAMPAIGN_ADDRESSES (
	campaign varchar(100) NOT NULL,
	address varchar(100) NOT NULL,
	email_subject varchar(255),
	email_text text,
	mime_type varchar(50),
	is_sent int DEFAULT 0,
	sent_date datetime,
	MESSAGE varchar(1000),
	KEY email_campaign_addresses_campaign (campaign, address)
);

-- root tools, upload: HOTMATHLOG, HOTMATHLOG_SOLUTIONS, SOLUTIONSTATS, SOLUTION_INFO, LOADTEST, TEST_ID_LOOKUP, HOTMATHCOMMENTS_USER
-- (inmh_assessment is in the inmh section)
-- the site's log read in by BelroRiaLogDetailsFromDB and action.BelroriaStats (they drop and re-create both tables):
-- TYPE 'L' a login, 'SOLUTION' a solution viewed (MESSAGE = its PROBLEMINDEX)
CREATE TABLE IF NOT EXISTS HOTMATHLOG (TYPE VARCHAR(25), MESSAGE VARCHAR(100), USERNAME VARCHAR(25), MESSAGEDATE DATETIME);
CREATE TABLE IF NOT EXISTS HOTMATHLOG_SOLUTIONS (PROBLEMINDEX VARCHAR(50));
-- one row per solution, rebuilt by BelroRiaSolutionStatistics (TOTALSIZE: XML length plus image bytes)
CREATE TABLE IF NOT EXISTS SOLUTIONSTATS (PROBLEMINDEX VARCHAR(25) NOT NULL, IMAGES INT, FIGURES INT, STEPUNITS INT, TOTALSIZE INT);
-- one row per active solution, rebuilt by solution.SolutionWalker
CREATE TABLE IF NOT EXISTS SOLUTION_INFO (
	problemindex varchar(100) PRIMARY KEY,
	compiler_version varchar(50),
	xml_length integer,
	step_count integer,
	hint_count integer,
	question_count integer,
	proof_count integer
);
-- timings of the load tester (BelroRiaServerTester): LENGTH = characters of the page, REQTIME = milliseconds
CREATE TABLE IF NOT EXISTS LOADTEST (
	PROBLEMINDEX varchar(100),
	TAG varchar(50),
	LENGTH int,
	REQTIME bigint
);
-- the solutions the load tester picks from at random, numbered 1..n
CREATE TABLE IF NOT EXISTS TEST_ID_LOOKUP (
	ROWID int NOT NULL PRIMARY KEY,
	PROBLEMINDEX varchar(100)
);
-- solutions commented on by users under their old problem index (renamed to GUIDs by Fix)
CREATE TABLE IF NOT EXISTS HOTMATHCOMMENTS_USER (
	problemindex varchar(100)
);

-- dwr: SOLUTIONCOMMENTS_USER (columns) -- comments sent from the site's pages by dwr.GeneralAccess.saveComments
-- (COMMENTPAGE the page, COMMENTUSER the user, STATEINFO the page state, with IP and region from saveLoginComments)
ALTER TABLE SOLUTIONCOMMENTS_USER ADD COLUMN IF NOT EXISTS BELRORIA_VERSION varchar(20);
ALTER TABLE SOLUTIONCOMMENTS_USER ADD COLUMN IF NOT EXISTS COMMENTPAGE varchar(255);
ALTER TABLE SOLUTIONCOMMENTS_USER ADD COLUMN IF NOT EXISTS COMMENTUSER varchar(100);
ALTER TABLE SOLUTIONCOMMENTS_USER ADD COLUMN IF NOT EXISTS STATEINFO text;

-- action, util, BelroRiaSurveyServlet: HOTMATHSUBSCRIBERS (CARDNUMBER), HOTMATHSUBSCRIBERS_EMAILS, EMAIL_TEMPLATES (row),
-- htc_mail_junk, htc_send_email_results, config_properties, TEST_IDS, user_survey
-- (EMAIL_CAMPAIGN and EMAIL_CAMPAIGN_ADDRESSES are in the chart section, HOTMATHLOG in the root tools section)
-- the card number blanked with CARDHOLDER by the deploy action BelroRiaSubscribers_ClearCardInfo
ALTER TABLE HOTMATHSUBSCRIBERS ADD COLUMN IF NOT EXISTS CARDNUMBER varchar(50);
-- the warnings mailed by action.CheckSubscribers: one row per subscriber (MEMBERKEY = USERID) and subject
CREATE TABLE IF NOT EXISTS HOTMATHSUBSCRIBERS_EMAILS (
	MEMBERKEY varchar(100) NOT NULL,
	SUBJECT varchar(255) NOT NULL,
	SEND_DATE date,
	KEY hotmathsubscribers_emails_key (MEMBERKEY, SUBJECT)
);
-- the teachers mailed by util.BulkEmailCreator: each column, upper-cased, is a $$TOKEN$$ of the template's text and subject
CREATE TABLE IF NOT EXISTS htc_mail_junk (
	teacher_email varchar(100) NOT NULL,
	teacher_name varchar(100),
	school_name varchar(100)
);
INSERT IGNORE INTO EMAIL_TEMPLATES(template_name, template_subject, template_text) VALUES
 ('htc_22_jan_09', 'News from BELRORIA.COM for $$SCHOOL_NAME$$',
 'Dear $$TEACHER_NAME$$,\n\nYour students at $$SCHOOL_NAME$$ can now see their homework help usage online.\nLog in at Belroria to see the new usage reports.\n\nThe Belroria team\n');
-- one row per mail sent by util.mail.BulkEmailSender through HTCBulkEmailResultsDao (sent_ok 1 = sent, 0 = failed)
CREATE TABLE IF NOT EXISTS htc_send_email_results (
	id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	template_id varchar(100),
	teacher_email varchar(100),
	sent_ok int,
	err_msg varchar(1000),
	date_created datetime
);
-- settings kept in the database (util.config.ConfigPropertyDao)
CREATE TABLE IF NOT EXISTS config_properties (
	config_key varchar(100) NOT NULL PRIMARY KEY,
	config_value varchar(1000)
);
-- the solutions util.TestIdGenerator picks from at random: ids 1..n without gaps
CREATE TABLE IF NOT EXISTS TEST_IDS (
	id int NOT NULL PRIMARY KEY,
	PROBLEMINDEX varchar(100) NOT NULL
);
INSERT IGNORE INTO TEST_IDS(id, PROBLEMINDEX) VALUES (1, 'sample_1_1_Exercises_1_10');
-- one row per survey answered (BelroRiaSurveyServlet): the start page, and one column per question (a request
-- parameter of the same name)
CREATE TABLE IF NOT EXISTS user_survey (
	survey_key int NOT NULL AUTO_INCREMENT PRIMARY KEY,
	startpage varchar(255),
	user_type varchar(50),
	grade varchar(50),
	rating varchar(50),
	comments text
);
-- lwl: LWL_TUTORING
-- a subscriber's student account at the tutoring partner (lwl.LWLIntegrationManager): lwl_id is the PLStudentNumber;
-- account_type 0 = personal, 1 = school single account, 2 = school multi account (1 and 2 need a school_id > 0)
CREATE TABLE IF NOT EXISTS LWL_TUTORING (
	lwl_id int NOT NULL PRIMARY KEY,
	subscriber_id varchar(50) NOT NULL,
	school_id int DEFAULT 0,
	account_type int NOT NULL DEFAULT 0,
	KEY lwl_tutoring_subscriber (subscriber_id)
);
