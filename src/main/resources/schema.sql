-- Topo table of the routing service for the default prefix "graph"; for prefix=xyz name it xyz_topo.
CREATE EXTENSION IF NOT EXISTS postgis;

-- The nearest-vertex query calls ST_Distance_Sphere, which PostGIS 3 names ST_DistanceSphere.
CREATE OR REPLACE FUNCTION ST_Distance_Sphere(geometry, geometry) RETURNS double precision
  AS 'SELECT ST_DistanceSphere($1, $2)' LANGUAGE sql IMMUTABLE STRICT;

CREATE TABLE graph_topo (
  id integer PRIMARY KEY,
  source integer NOT NULL,
  target integer NOT NULL,
  geom_source geometry(Point, 4326) NOT NULL,
  geom_target geometry(Point, 4326) NOT NULL,
  geom_way geometry(LineString, 4326) NOT NULL
);
CREATE INDEX graph_topo_geom_source_idx ON graph_topo USING gist (geom_source);
CREATE INDEX graph_topo_geom_target_idx ON graph_topo USING gist (geom_target);
